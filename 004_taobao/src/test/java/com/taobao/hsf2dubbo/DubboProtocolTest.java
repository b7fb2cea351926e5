/*
 * Checks the protocol registered in the container under "DUBBO". Export must fail while the
 * configured port is held. With port 0 it gives one URL, whose host and parameters are checked,
 * and a thread pool sized from the metadata. A consumer export leaves out side and application.
 * accept parses address strings or rejects them, refer returns the HSF handler, and the
 * supported-protocol list cannot be changed. The system properties set here are not cleared, apart
 * from project.name, so they stay set for later tests in the same JVM.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.*;
import com.taobao.hsf.threadpool.ThreadPoolService;
import com.taobao.hsf.util.HSFServiceContainer;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.*;

public class DubboProtocolTest {

    /**
     * Looked up once per test instance; both tests go through the same container lookup by name.
     */
    private final Protocol protocol = HSFServiceContainer.getInstance(Protocol.class, "DUBBO");

    @Test
    public void exportStartsServerAllocatesExecutorAndGivesDubboUrl() throws Exception {
        ServiceMetadata md = new ServiceMetadata();
        md.setInterfaceName("demo.Echo");
        md.setProvider(true);
        md.setCorePoolSize(1);
        md.setMaxPoolSize(3);
        md.getServiceProperties().put("weight", "5");
        System.setProperty("hsf.server.ip", "127.0.0.1");
        // a port already taken: the server can't start
        ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("hsf.server.port", String.valueOf(taken.getLocalPort()));
        try {
            // fail() throws AssertionError, which is not a RuntimeException, so the catch below
            // cannot hide a missing failure.
            protocol.export(md, null);
            fail();
        } catch (RuntimeException expected) {
        } finally {
            // Closing in finally frees the port whether or not export threw, so it does not stay
            // bound for the rest of the run.
            taken.close();
        }
        // Port 0 removes the need for a fixed free port; the test then checks only the host, never
        // the port.
        System.setProperty("hsf.server.port", "0");
        System.setProperty("project.name", "demo-app");
        List<ServiceURL> urls = protocol.export(md, null);
        assertEquals(1, urls.size());
        URL url = ((DubboServiceURL) urls.get(0)).getDubboURL();
        // The string form kept by the service URL must equal the Dubbo URL's toString.
        assertEquals(url.toString(), urls.get(0).getUrl());
        assertEquals("127.0.0.1", url.getHost());
        // Only the parameter maps are compared, so order does not matter and the dummy host h only
        // lets valueOf parse. group, version and timeout come from defaults, since md sets none;
        // weight comes from the service properties and application from project.name.
        assertEquals(URL.valueOf("h?interface=demo.Echo&group=HSF&version=1.0.0&timeout=3000&dubbo=2.6.1"
                + "&side=provider&application=demo-app&weight=5").getParameters(), url.getParameters());
        ThreadPoolExecutor pool = HSFServiceContainer.getInstance(ThreadPoolService.class)
                .getExecutorManager().getExecutor("demo.Echo:1.0.0");
        assertEquals(1, pool.getCorePoolSize());
        assertEquals(3, pool.getMaximumPoolSize());

        // a consumer, no application name
        md.setProvider(false);
        System.clearProperty("project.name");
        // matches() must cover the whole string, so the leading and trailing .* make this true if
        // side= or application= appears anywhere.
        assertFalse(protocol.export(md, null).get(0).getUrl().matches(".*(side|application)=.*"));
    }

    @Test
    public void acceptReferAndSupportedProtocol() {
        ServiceMetadata md = new ServiceMetadata();
        String dubbo = "dubbo://127.0.0.1:20880/demo.Echo?group=HSF";
        // A string that already has the dubbo scheme is kept exactly as given.
        assertEquals(dubbo, ((DubboServiceURL) protocol.accept(md, dubbo)).getUrl());
        // no protocol: taken as dubbo
        assertEquals("dubbo://127.0.0.1:20880/demo.Echo", protocol.accept(md, "127.0.0.1:20880/demo.Echo").getUrl());
        // null for another scheme, for a missing path and for a port that is not a number.
        assertNull(protocol.accept(md, "hsf://127.0.0.1:12200/demo.Echo"));
        assertNull(protocol.accept(md, "dubbo://127.0.0.1:20880"));
        assertNull(protocol.accept(md, "dubbo://127.0.0.1:port/demo.Echo"));

        // assertSame: refer returns the container's own HSF handler instance, not a new one.
        assertSame(HSFServiceContainer.getInstance(InvocationHandler.class, "HSF"), protocol.refer(md));
        assertEquals(Collections.singletonList("dubbo"), protocol.getSupportedProtocol());
        try {
            protocol.getSupportedProtocol().add("hsf");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
