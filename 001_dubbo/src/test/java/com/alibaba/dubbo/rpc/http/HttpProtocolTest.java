/*
 * Tests the HTTP protocol end to end. Each test exports a Greeter on a free port and posts Hessian
 * 2 bodies with HttpURLConnection: a DubboRequest header followed by the arguments. It then reads
 * back a DubboResponse and the value that follows it. Other tests check that a non-servlet server
 * or a non-hessian2 serialization is refused, that destroy closes the port, and that requests and
 * responses read their stream only once. tearDown destroys the shared protocol instance after
 * every test so that no server outlives its test.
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

public class HttpProtocolTest {
	
	public interface Greeter {
		String greet(String name, int times);
	}
	
	public static class Pojo {}
	
	// "name*times"; a negative count throws
	static final Object TARGET = new Greeter() {
		public String greet(String name, int times) {
			if(times < 0) {
				throw new IllegalStateException("bad times " + times);
			}
			return name + "*" + times;
		}
	};
	
	@After
	public void tearDown() {
		// HttpProtocol is a single shared instance, so without this the servers from one test
		// would stay bound during the next.
		HttpProtocol.getInstance().destroy();
	}
	
	static int export(String query) throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed so the exported
		// server can bind that port itself.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// The URL path is the interface name, which is the URI the dispatcher matches posts
		// against.
		HttpProtocol.getInstance().export(URL.valueOf("http://127.0.0.1:" + port + "/" + Greeter.class.getName() + query), Greeter.class, TARGET);
		return port;
	}
	
	/**
	 * Writes the objects back to back in one Hessian stream, the same layout the codec reads: a
	 * header, then the arguments.
	 */
	static byte[] hessian(Object... objects) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Hessian2Output out = new Hessian2Output(bytes);
		for(Object o : objects) {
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
		// Asking for output makes HttpURLConnection send the request as a POST with a body; the
		// exchange finishes when the caller reads the response.
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(hessian(body));
		out.close();
		return conn;
	}
	
	// a Hessian 2 call of greet; the response with its value read
	static DubboResponse greet(int port, String name, int times) throws Exception {
		// Built from the Method, so the parameter type names come from its signature; the test of
		// requests below shows "java.lang.String" and "int".
		DubboRequest req = new DubboRequest(Greeter.class.getName(), "1.0.0", Greeter.class.getMethod("greet", String.class, int.class), null);
		HttpURLConnection conn = post(port, Greeter.class.getName(), req, name, times);
		assertEquals("application/x-hessian2", conn.getContentType());
		Hessian2Input in = new Hessian2Input(conn.getInputStream());
		DubboResponse res = (DubboResponse) in.readObject(DubboResponse.class);
		// The value follows the header in the response stream, so the response has to be given
		// this stream before it reads the value.
		res.setValueInputStream(in);
		res.readValue(null, null);
		return res;
	}
	
	@Test
	public void exportAnswersValueThrownExceptionAnd404() throws Exception {
		int port = export("?serialization=hessian2");
		DubboResponse ok = greet(port, "ab", 2);
		assertFalse(ok.isThrownException());
		assertEquals("ab*2", ok.getValue());
		// A times of -1 makes the target throw; the codec sends the exception with the thrown
		// flag, and it comes back here with its message intact.
		DubboResponse thrown = greet(port, "ab", -1);
		assertTrue(thrown.isThrownException());
		assertEquals("bad times -1", ((IllegalStateException) thrown.getValue()).getMessage());
		// No processor is registered for "no.Such" on this port, so the dispatcher answers 404.
		assertEquals(404, post(port, "no.Such", "x").getResponseCode());
	}
	
	@Test
	public void exportRefusesOtherServerOrSerialization() throws Exception {
		// Each query has to make export fail with IllegalArgumentException, or fail(q) names the
		// query that got through.
		String[] queries = {"?server=netty", "?serialization=json"};
		for(String q : queries) {
			try {
				export(q);
				fail(q);
			} catch(IllegalArgumentException expected) {}
		}
	}
	
	@Test
	public void destroyStopsServers() throws Exception {
		int port = export("");
		HttpProtocol.getInstance().destroy();
		try {
			// A refused connection after destroy shows that the Jetty server has stopped.
			new Socket("127.0.0.1", port).close();
			fail("port still open");
		} catch(ConnectException expected) {}
	}
	
	@Test
	public void requestReadsParametersLazilyOnceGeneralPojoAndFailsOnUnknownType() throws Exception {
		DubboRequest req = new DubboRequest("g", "1", Greeter.class.getMethod("greet", String.class, int.class), null);
		assertArrayEquals(new String[] {"java.lang.String", "int"}, req.getParamTypeNames());
		req.setParamInputStream(input("ab", 3));
		Object[] args = req.readParameters(null);
		assertArrayEquals(new Object[] {"ab", 3}, args);
		// A second read returns the very same array and does not touch the stream again.
		assertSame(args, req.readParameters(null));
		DubboRequest general = new DubboRequest("g", "1", "m", new String[] {Pojo.class.getName()}, null);
		general.setParamInputStream(input(Collections.singletonMap("name", "x")));
		// With true as the second argument, a map sent for a Pojo parameter comes back as a Map.
		assertTrue(general.readParameters(null, true)[0] instanceof Map);
		DubboRequest bad = new DubboRequest("g", "1", "m", new String[] {"no.Such"}, null);
		bad.setParamInputStream(input(1));
		try {
			// A type name that no loader can resolve fails with ClassNotFoundException.
			bad.readParameters(null);
			fail();
		} catch(ClassNotFoundException expected) {}
	}
	
	@Test
	public void responseErrorValueOnceAndThrown() throws Exception {
		DubboResponse err = DubboResponse.error(DubboResponse.ERROR_CODE_METHOD_NOT_FOUND, "no m");
		assertTrue(err.hasError());
		assertEquals("no m", err.getErrorMessage());
		DubboResponse res = new DubboResponse();
		res.setValueInputStream(input("v"));
		assertEquals("v", res.readValue(String.class, null));
		res.setValueInputStream(input("w"));
		// The value was already read once, so the new stream is ignored and "v" is returned again.
		assertEquals("v", res.readValue(String.class, null));
		res.setValue(new IllegalStateException(), DubboResponse.TYPE_THROWN_EXCEPTION);
		assertTrue(res.isThrownException());
	}
}
