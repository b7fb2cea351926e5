/*
 * Starts one in-process ZooKeeper on a free loopback port for the whole class and checks
 * DubboRegistry against it. It covers providers published by the container's Registry and found by
 * a subscriber, registration from configured registry URLs, refusal of a URL without export, the
 * two off switches, and processBackupHost. All tests share the static server and the container's
 * registry, so nodes written by one test stay for the next; each test uses its own interface name
 * to keep them apart. Addresses collects each list a subscription pushes, and await blocks until a
 * list of the wanted size arrives.
 */
package com.taobao.hsf2dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.registry.RawAddressListener;
import com.taobao.hsf.registry.Registry;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.hsf2dubbo.DubboProtocol;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class DubboRegistryTest {

    private static ZooKeeperServer zks;
    private static ServerCnxnFactory factory;
    private static String address;
    /**
     * A new protocol per test instance; it both exports and is passed to subscribe.
     */
    private final DubboProtocol protocol = new DubboProtocol();
    /**
     * The tests cast this to DubboRegistry, so they expect the container to give that type.
     */
    private final Registry host = HSFServiceContainer.getInstance(Registry.class);

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        // Set once for the class and never cleared; clearSwitches resets only the switch and
        // address keys.
        System.setProperty("hsf.server.ip", "127.0.0.1");
        System.setProperty("hsf.server.port", "0");
        File dir = Files.createTempDirectory("zk").toFile();
        // The one temp folder serves as both snapshot and log folder; tick time is 2000 ms.
        zks = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 lets the system pick a free port, which getLocalPort reads back below; 60 caps
        // connections per client host.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        factory.startup(zks);
        address = "zookeeper://127.0.0.1:" + factory.getLocalPort();
    }

    @AfterClass
    public static void stopZooKeeper() {
        factory.shutdown();
        zks.shutdown();
    }

    @After
    public void clearSwitches() {
        // Runs after every test, including failed ones, so one test's switches cannot leak into
        // the next.
        System.clearProperty(DubboRegistry.USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY);
        System.clearProperty(DubboRegistry.USE_DUBBO_CONFIG_REGISTRY_KEY);
        System.clearProperty("need.dubbo.registry");
        System.clearProperty("hsf.registry.address");
    }

    @Test
    public void publishesFindsAndWithdrawsProvidersAtTheConfiguredAddress() throws Exception {
        System.setProperty(DubboRegistry.USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, "false");
        System.setProperty("hsf.registry.address", address);
        ServiceMetadata meta = meta("demo.Hsf");
        // The exported URLs are what register publishes under /dubbo/demo.Hsf/providers.
        host.register(meta, protocol.export(meta, null));
        // another version of the interface: not for this consumer
        ServiceMetadata other = meta("demo.Hsf");
        other.setVersion("2.0.0");
        host.register(other, protocol.export(other, null));
        // the consumer takes the address it was given, not the config key
        System.clearProperty("hsf.registry.address");
        DubboRegistry consumer = new DubboRegistry();
        consumer.setRegistryAddress(address);
        Addresses listener = new Addresses();
        consumer.subscribe(protocol, meta, listener);

        // await(1) skips lists of other sizes; a list of exactly one shows that the 2.0.0 provider
        // was filtered out.
        String provider = listener.await(1).get(0);
        // The provider URL carries v as 2.0, separate from the service version 1.0.0.
        assertEquals("2.0", URL.valueOf(provider).getParameter("v"));
        assertEquals("1.0.0", URL.valueOf(provider).getParameter("version"));
        assertNotNull(protocol.accept(meta, provider));
        assertEquals(1, children("/dubbo/demo.Hsf/consumers").size());
        // Child names are URL-encoded consumer URLs, which is why category=consumers shows as
        // category%3Dconsumers.
        assertTrue(children("/dubbo/demo.Hsf/consumers").get(0).contains("category%3Dconsumers"));

        host.unregister(meta);
        // After unregister the subscriber must hear an empty list within the wait.
        listener.await(0);
    }

    @Test
    public void usesTheConfiguredListsAndKeepsOutASecondConsumerList() throws Exception {
        ServiceMetadata meta = meta("demo.Orig");
        // The configured address lists are stored under this unique name.
        String name = meta.getUniqueDubboName();
        // A registry URL whose registry parameter names the kind of registry.
        URL registry = URL.valueOf("registry://127.0.0.1:" + factory.getLocalPort() + "?registry=zookeeper");
        DubboRegistry dubbo = (DubboRegistry) host;
        for (ServiceURL url : protocol.export(meta, null)) {
            dubbo.addProviderConfigAddress(name, Collections.singletonList(
                    registry.addParameterAndEncoded("export", url.getUrl())));
        }
        String refer = "interface=demo.Orig&group=HSF&version=1.0.0";
        dubbo.addConsumerConfigAddress(name, Collections.singletonList(registry.addParameterAndEncoded("refer", refer)));
        // a registry of no known kind: used, it would throw
        dubbo.addConsumerConfigAddress(name, Collections.singletonList(
                registry.addParameter("registry", "none").addParameterAndEncoded("refer", refer)));
        // No service URLs are passed; the provider must be published from the configured list.
        host.register(meta, new ArrayList<ServiceURL>());
        Addresses listener = new Addresses();
        host.subscribe(protocol, meta, listener);

        // The address found must be one the DUBBO protocol accepts.
        assertNotNull(protocol.accept(meta, listener.await(1).get(0)));
    }

    /**
     * Registering from a provider registry URL with no export parameter must throw
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void registryUrlWithoutExportIsRefused() {
        ServiceMetadata meta = meta("demo.NoExport");
        ((DubboRegistry) host).addProviderConfigAddress(meta.getUniqueDubboName(), Collections.singletonList(
                URL.valueOf("registry://127.0.0.1:" + factory.getLocalPort() + "?registry=zookeeper")));
        host.register(meta, new ArrayList<ServiceURL>());
    }

    @Test
    public void eitherSwitchOffLeavesTheRegistryAlone() throws Exception {
        System.setProperty(DubboRegistry.USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, "false");
        System.setProperty("hsf.registry.address", address);
        String[] keys = {DubboRegistry.USE_DUBBO_CONFIG_REGISTRY_KEY, "need.dubbo.registry"};
        // Each switch gets its own interface, demo.Off0 or demo.Off1, so the nodes of one pass
        // cannot affect the other.
        for (int i = 0; i < keys.length; i++) {
            ServiceMetadata meta = meta("demo.Off" + i);
            List<ServiceURL> urls = protocol.export(meta, null);
            Addresses listener = new Addresses();
            System.setProperty(keys[i], "false");
            host.register(meta, urls);
            host.subscribe(protocol, meta, listener);
            // With the switch false, neither register nor subscribe wrote any node for this
            // interface, and no list was pushed.
            assertNull(zks.getZKDatabase().getNode("/dubbo/demo.Off" + i));
            assertTrue(listener.lists.isEmpty());

            System.clearProperty(keys[i]);
            // Switch on: this register writes the provider node.
            host.register(meta, urls);
            System.setProperty(keys[i], "false");
            host.unregister(meta);
            // The switch is off again during unregister, so the provider node written above must
            // remain.
            assertEquals(1, children("/dubbo/demo.Off" + i + "/providers").size());
            System.clearProperty(keys[i]);
        }
    }

    @Test
    public void processBackupHostReadsZookeeperHostListsAsBackups() {
        URL url = DubboRegistry.processBackupHost(" zookeeper://h1:1,h2:2 ");
        assertEquals("zookeeper", url.getProtocol());
        assertEquals("h1:1", url.getAddress());
        assertEquals("h2:2", url.getParameter("backup"));
        String other = "redis://h:3/p?a=b";
        // Any other address must come out the same as URL.valueOf; the check compares their
        // toString forms.
        assertEquals(URL.valueOf(other).toString(), DubboRegistry.processBackupHost(other).toString());
    }

    private static ServiceMetadata meta(String interfaceName) {
        ServiceMetadata meta = new ServiceMetadata();
        meta.setInterfaceName(interfaceName);
        meta.setProvider(true);
        meta.setCorePoolSize(1);
        meta.setMaxPoolSize(1);
        return meta;
    }

    private static List<String> children(String path) throws Exception {
        // Reads the in-process database directly, with no stat and no watcher, rather than going
        // through a client session.
        return zks.getZKDatabase().getChildren(path, null, null);
    }

    // keeps each address list it hears
    static class Addresses implements RawAddressListener {
        final BlockingQueue<List<String>> lists = new LinkedBlockingQueue<List<String>>();

        public void onAddressChanged(List<String> rawAddresses) {
            // A copy is queued so that later changes to the caller's list cannot alter what was
            // heard.
            lists.add(new ArrayList<String>(rawAddresses));
        }

        // waits at most 10 s for a list of n addresses
        List<String> await(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            List<String> list;
            // Each poll waits only for the time left. Once the deadline passes, a non-positive
            // timeout returns null at once if nothing is queued, which ends the loop.
            while ((list = lists.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (list.size() == n) {
                    return list;
                }
            }
            fail("no list of " + n + " addresses");
            // Never reached, since fail throws AssertionError; Java still needs a return here.
            return null;
        }
    }
}
