/*
 * Tests the "diamond" governance service against a server and a snapshot that are plain folders,
 * with each config stored as the file G/dataId. System properties point the service at temporary
 * folders and a 50 ms poll before it is fetched, and the service is given the application "app".
 * The tests show when listeners are called and in which application. A listener first gets the
 * snapshot text during the registering call, with no application set, and later gets the server
 * text and each change from polling, with "app" set. They also cover one-off reads with a timeout,
 * getConfigSync, and unRegister.
 */
package com.taobao.hsf.diamond.manager;

import com.taobao.hsf.ApplicationModelAware;
import com.taobao.hsf.governance.GovernanceListener;
import com.taobao.hsf.governance.GovernanceService;
import com.taobao.hsf.model.ApplicationModel;
import com.taobao.hsf.model.ApplicationModelFactory;
import com.taobao.hsf.util.HSFServiceContainer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class DiamondGovernanceServiceImplTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File server;
    static File snapshot;
    static GovernanceService svc;

    @BeforeClass
    public static void setUp() throws Exception {
        server = tmp.newFolder("server");
        snapshot = tmp.newFolder("snapshot");
        // Set before the service is fetched, so its first use already sees these folders and the
        // short poll.
        System.setProperty("diamond.server.dir", server.getPath());
        System.setProperty("diamond.snapshot.dir", snapshot.getPath());
        System.setProperty("diamond.poll.ms", "50");
        svc = HSFServiceContainer.getInstance(GovernanceService.class, "diamond");
        ((ApplicationModelAware) svc).setApplicationModel(new ApplicationModel("app"));
    }

    // Writes a file whole, so the poller never reads half of it.
    static void put(File dir, String dataId, String text) throws Exception {
        File tmpFile = tmp.newFile();
        Files.write(tmpFile.toPath(), text.getBytes("UTF-8"));
        // The group "G" is a folder, and the dataId is the file name inside it.
        File f = new File(new File(dir, "G"), dataId);
        f.getParentFile().mkdirs();
        // The temporary file sits in the same temporary folder tree, so it can be moved into place
        // atomically.
        Files.move(tmpFile.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    // Records each config with the thread's application at the time; may throw at first.
    static class Rec implements GovernanceListener {
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        /**
         * Counts down on each call: with fails = 1, only the first call throws.
         */
        int fails;

        public void process(String uniqueName, String config) {
            ApplicationModel m = ApplicationModelFactory.getCurrentApplication();
            // Recorded before any throw, so a failing delivery still shows up in the queue.
            got.add(uniqueName + ":" + config + "@" + (m == null ? null : m.getName()));
            if (fails-- > 0) {
                throw new IllegalStateException("first delivery fails");
            }
        }

        /**
         * Skips older entries until the expected one arrives; if nothing comes within 5 s, the
         * assertion fails.
         */
        void waitFor(String expected) throws Exception {
            String s;
            do {
                s = got.poll(5, TimeUnit.SECONDS);
                assertNotNull("never got " + expected, s);
            } while (!s.equals(expected));
        }
    }

    @Test
    public void listenerGetsSnapshotThenServerThenChangesInItsApplication() throws Exception {
        put(snapshot, "a", "old");
        put(server, "a", "new");
        Rec rec = new Rec();
        svc.getConfig("a", "u", "G", rec, "err");
        // poll does not wait, so the snapshot text must already have been delivered when getConfig
        // returned, on the test thread with no application.
        assertEquals("u:old@null", rec.got.poll());
        rec.waitFor("u:new@app");
        put(server, "a", "changed");
        rec.waitFor("u:changed@app");
    }

    @Test
    public void getConfigGivesServerTextOrNullWhenUnreachable() throws Exception {
        put(server, "b", "text");
        // With the server folder present, the text is returned within the 100 ms timeout.
        assertEquals("text", svc.getConfig("b", "u", "G", 100L, "err"));
        // Pointing the server at a folder that does not exist makes it unreachable, so null is
        // expected. The finally block restores the real folder for the other tests.
        System.setProperty("diamond.server.dir", new File(server, "gone").getPath());
        try {
            assertNull(svc.getConfig("b", "u", "G", 100L, "err"));
        } finally {
            System.setProperty("diamond.server.dir", server.getPath());
        }
    }

    @Test
    public void getConfigSyncGivesTextAtOnceAndLaterChangesDespiteNoConfigOrFailure() throws Exception {
        put(server, "c", "now");
        Rec rec = new Rec();
        Rec empty = new Rec();
        Rec failing = new Rec();
        failing.fails = 1;
        svc.getConfigSync("c", "u", "G", rec, "err");
        // "none" has no file, so this listener gets no immediate call.
        svc.getConfigSync("none", "u", "G", empty, "err");
        svc.getConfigSync("c", "u", "G", failing, "err");
        assertEquals("u:now@null", rec.got.poll());
        // The failing listener's first call is recorded even though it throws.
        assertEquals("u:now@null", failing.got.poll());
        assertTrue(empty.got.isEmpty());
        put(server, "c", "later");
        put(server, "none", "first");
        rec.waitFor("u:later@app");
        // The earlier throw does not stop later changes from reaching that listener.
        failing.waitFor("u:later@app");
        // A config that first appears after registration is delivered to the listener that had
        // none.
        empty.waitFor("u:first@app");
    }

    @Test
    public void unRegisterSilencesEveryListenerOfTheKey() throws Exception {
        put(server, "d", "one");
        Rec r1 = new Rec();
        Rec r2 = new Rec();
        svc.getConfig("d", "u", "G", r1, "err");
        svc.getConfig("d", "u", "G", r2, "err");
        r1.waitFor("u:one@app");
        r2.waitFor("u:one@app");
        // Unregisters by dataId and group, which silences both listeners of that key.
        svc.unRegister("d", "G");
        put(server, "d", "two");
        // 300 ms is six poll periods of 50 ms, long enough for the change to arrive if anything
        // were still listening.
        Thread.sleep(300);
        assertTrue(r1.got.isEmpty());
        assertTrue(r2.got.isEmpty());
    }
}
