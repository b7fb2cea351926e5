/*
 * Tests the HTTP protocol with a Counter service exported under the path "c". Calls are posted as
 * Hessian 2 bodies, a DubboRequest followed by the text, and answered with a DubboResponse
 * followed by the value. The tests cover the normal value, a thrown exception, a 404, and refusal
 * of other servers or serializations. They also cover that destroy closes the port, that request
 * parameters and response values are read only once, and how the service name is taken from the
 * request. After each test, the shared protocol instance is destroyed.
 */
package com.alibaba.dubbo.rpc.http;

import static org.junit.Assert.*;

import com.alibaba.com.caucho.hessian.io.Hessian2Input;
import com.alibaba.com.caucho.hessian.io.Hessian2Output;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.dubbo.internal.DubboRequest;
import com.alibaba.dubbo.rpc.dubbo.internal.DubboResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class RpcHttpProtocolTest {

    public interface Counter {
        int count(String text);
    }

    public static class Pojo {}

    // the text's length; null throws
    static final Object TARGET = new Counter() {
        public int count(String text) {
            if (text == null) {
                throw new IllegalArgumentException("no text");
            }
            return text.length();
        }
    };

    @After
    public void tearDown() {
        // The protocol instance is shared, so this stops every server the test started before the
        // next test runs.
        HttpProtocol.getInstance().destroy();
    }

    static int export(String query) throws Exception {
        // Port 0 yields a free port; it is released at once so the exported server can bind it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // The service is registered under URI "c"; the dispatcher drops the leading slash, so a
        // post to "c" finds it.
        HttpProtocol.getInstance().export(URL.valueOf("http://127.0.0.1:" + port + "/c" + query), Counter.class, TARGET);
        return port;
    }

    /**
     * All objects go into one Hessian stream in order, as the codec expects the header to be
     * followed by the arguments.
     */
    static byte[] hessian(Object... objects) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output out = new Hessian2Output(bytes);
        for (Object o : objects) {
            out.writeObject(o);
        }
        out.flush();
        return bytes.toByteArray();
    }

    static Hessian2Input input(Object... objects) throws Exception {
        return new Hessian2Input(new ByteArrayInputStream(hessian(objects)));
    }

    static HttpURLConnection post(int port, String path, Object... body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(hessian(body));
        out.close();
        return conn;
    }

    static DubboResponse count(int port, String text) throws Exception {
        DubboRequest req = new DubboRequest("c", "1.0.0", Counter.class.getMethod("count", String.class), null);
        // Posts the request header and then the text, which may be null, to the exported path.
        Hessian2Input in = new Hessian2Input(post(port, "c", req, text).getInputStream());
        DubboResponse res = (DubboResponse) in.readObject(DubboResponse.class);
        // The value follows the header in the same stream, so the response must be given the
        // stream before readValue.
        res.setValueInputStream(in);
        res.readValue(null, null);
        return res;
    }

    @Test
    public void exportAnswersValueThrownException404AndRefusesBadTypes() throws Exception {
        int port = export("?serialization=hessian2");
        // "abc" has length 3, which comes back as the int value.
        assertEquals(3, count(port, "abc").getValue());
        // A null text makes the target throw IllegalArgumentException; it comes back flagged as
        // thrown, with its message.
        DubboResponse thrown = count(port, null);
        assertTrue(thrown.isThrownException());
        assertEquals("no text", ((IllegalArgumentException) thrown.getValue()).getMessage());
        // Nothing is registered under "none", so the dispatcher answers 404.
        assertEquals(404, post(port, "none", "x").getResponseCode());
        // Refusal is checked after a working export, so a running server on another port does not
        // make these queries pass.
        String[] queries = {"?server=netty", "?serialization=json"};
        for (String q : queries) {
            try {
                export(q);
                fail(q);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void destroyStopsServers() throws Exception {
        int port = export("");
        HttpProtocol.getInstance().destroy();
        try {
            // The connection must be refused once destroy has stopped the server.
            new Socket("127.0.0.1", port).close();
            fail("port still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void requestReadsParametersOnceGeneralPojoAndFailsOnUnknownType() throws Exception {
        // A primitive type name "long" and a class type, read in that order from one stream.
        DubboRequest req = new DubboRequest("c", "1", "m", new String[] {"long", Pojo.class.getName()}, null);
        req.setParamInputStream(input(7L, Collections.singletonMap("name", "x")));
        // With true, 7L stays a long and the map sent for the Pojo stays a Map.
        Object[] args = req.readParameters(null, true);
        assertEquals(7L, args[0]);
        assertTrue(args[1] instanceof Map);
        // Parameters are read only once; the later call returns the same array.
        assertSame(args, req.readParameters(null));
        DubboRequest bad = new DubboRequest("c", "1", "m", new String[] {"no.Such"}, null);
        bad.setParamInputStream(input(1));
        try {
            bad.readParameters(null);
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void requestServiceNameDropsGroup() {
        // Everything up to and including the slash is dropped: "grp/a.B" gives "a.B", and a name
        // without a slash is kept as it is.
        assertEquals("a.B", new DubboRequest("grp/a.B", "1", "m", null, null).getServiceName());
        assertEquals("a.B", new DubboRequest("a.B", "1", "m", null, null).getServiceName());
    }

    @Test
    public void responseErrorValueOnceAndThrown() throws Exception {
        assertEquals("oops", DubboResponse.error(DubboResponse.ERROR_CODE_UNKNOW, "oops").getErrorMessage());
        DubboResponse res = new DubboResponse();
        res.setValueInputStream(input(5));
        assertEquals(5, res.readValue(Integer.class, null));
        res.setValueInputStream(input(6));
        // The first value is kept once read, so the second stream is ignored and 5 comes back
        // again.
        assertEquals(5, res.readValue(Integer.class, null));
        res.setValue(new IllegalStateException(), DubboResponse.TYPE_THROWN_EXCEPTION);
        assertTrue(res.isThrownException());
    }
}
