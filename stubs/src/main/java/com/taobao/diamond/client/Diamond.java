// Stand-in for the config server client: the server and the snapshot are folders of <group>/<dataId> files.
package com.taobao.diamond.client;

import com.taobao.diamond.manager.ManagerListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Diamond {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Logger LOG = Logger.getLogger(Diamond.class.getName());

    // group/dataId -> its listeners, each with the last text it was given
    private static final Map<String, List<Entry>> LISTENERS = new ConcurrentHashMap<String, List<Entry>>();
    private static Thread poller;

    private static class Entry {
        final String dataId;
        final String group;
        final ManagerListener listener;
        String last;

        Entry(String dataId, String group, ManagerListener listener) {
            this.dataId = dataId;
            this.group = group;
            this.listener = listener;
        }
    }

    /**
     * timeoutMs is ignored. The text comes straight from the folder named by the
     * diamond.server.dir property.
     */
    public static String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        String text = readServer(dataId, group);
        if (text != null) {
            followSnapshot(dataId, group, text);
        }
        return text;
    }

    public static String getConfigFromSnapShot(String dataId, String group) {
        File f = file("diamond.snapshot.dir", dataId, group);
        try {
            return f != null && f.isFile() ? read(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        String key = group + "/" + dataId;
        synchronized (LISTENERS) {
            List<Entry> list = LISTENERS.get(key);
            if (list == null) {
                list = new CopyOnWriteArrayList<Entry>();
                LISTENERS.put(key, list);
            }
            list.add(new Entry(dataId, group, listener));
            startPoller();
        }
    }

    public static List<ManagerListener> getListeners(String dataId, String group) {
        List<ManagerListener> result = new ArrayList<ManagerListener>();
        List<Entry> list = LISTENERS.get(group + "/" + dataId);
        if (list != null) {
            for (Entry e : list) {
                result.add(e.listener);
            }
        }
        return result;
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        List<Entry> list = LISTENERS.get(group + "/" + dataId);
        if (list != null) {
            for (Entry e : list) {
                if (e.listener == listener) {
                    list.remove(e);
                }
            }
        }
    }

    private static void startPoller() {
        if (poller != null) {
            return;
        }
        poller = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(Long.getLong("diamond.poll.ms", 1000L));
                        pollOnce();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable t) {
                        LOG.log(Level.WARNING, "diamond poll failed", t);
                    }
                }
            }
        }, "diamond-poller");
        poller.setDaemon(true);
        poller.start();
    }

    // Gives each listener the server's text where it differs from what the listener had last.
    private static void pollOnce() {
        for (List<Entry> list : LISTENERS.values()) {
            String text = null;
            boolean read = false;
            for (Entry e : list) {
                if (!read) {
                    try {
                        text = readServer(e.dataId, e.group);
                    } catch (IOException unreachable) {
                        break;
                    }
                    read = true;
                    followSnapshot(e.dataId, e.group, text);
                }
                // a listener removed during this poll hears nothing more
                if (list.contains(e) && (text == null ? e.last != null : !text.equals(e.last))) {
                    e.last = text;
                    deliver(e.listener, text);
                }
            }
        }
    }

    private static void deliver(final ManagerListener listener, final String text) {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    listener.receiveConfigInfo(text);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "diamond listener failed", t);
                }
            }
        };
        Executor executor = listener.getExecutor();
        if (executor != null) {
            executor.execute(task);
        } else {
            task.run();
        }
    }

    private static void followSnapshot(String dataId, String group, String text) {
        File f = file("diamond.snapshot.dir", dataId, group);
        if (f == null) {
            return;
        }
        try {
            if (text == null) {
                f.delete();
            } else if (!f.isFile() || !text.equals(read(f))) {
                write(f, text);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "diamond snapshot not written: " + f, e);
        }
    }

    private static String readServer(String dataId, String group) throws IOException {
        String dir = System.getProperty("diamond.server.dir");
        if (dir == null || !new File(dir).isDirectory()) {
            throw new IOException("diamond server not reachable: " + dir);
        }
        File f = file("diamond.server.dir", dataId, group);
        return f.isFile() ? read(f) : null;
    }

    private static File file(String dirProperty, String dataId, String group) {
        String dir = System.getProperty(dirProperty);
        return dir == null ? null : new File(new File(dir, group), dataId);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF8);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF8));
    }
}
