/*
 * Runs an embedded Jetty server on one fixed port with the dispatcher servlet mapped to every
 * path, so the dispatcher's per-port map decides which processor answers. Start must come before
 * stop, and a stop with no running server does nothing.
 */
package com.alibaba.dubbo.rpc.http;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ServletHttpServer implements HttpServer {
	
	private final int port;
	private Server server;
	
	public ServletHttpServer(int port) {
		this.port = port;
	}
	
	@Override
	public void start() {
		// embedded jetty, every path to the dispatcher servlet
		Server jetty = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new ServiceDispatcherServlet()), "/*");
		jetty.setHandler(context);
		try {
			jetty.start();
		} catch(Exception e) {
			throw new IllegalStateException("Failed to start http server on port " + port, e);
		}
		// The server is kept only after it has started, so stop does nothing after a failed start.
		server = jetty;
	}
	
	@Override
	public void stop() {
		if(server == null) {
			return;
		}
		try {
			server.stop();
		} catch(Exception e) {
			throw new IllegalStateException("Failed to stop http server on port " + port, e);
		}
		// Cleared so that a second stop returns at once.
		server = null;
	}
	
	@Override
	public int getPort() {
		return port;
	}
}
