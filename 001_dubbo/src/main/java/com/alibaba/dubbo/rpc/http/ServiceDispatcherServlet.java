/*
 * Routes each HTTP request to a processor chosen by the local port the request came in on and by
 * its request URI. A static map keyed by port, then by path without its leading slash, is shared
 * by every instance of this servlet, so a processor must be added with addProcessor before a
 * request can reach it. A request with no matching processor gets a 404 and no processor runs.
 */
package com.alibaba.dubbo.rpc.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceDispatcherServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	// port -> uri -> processor
	private static final Map<Integer, Map<String, HttpProcessor>> mProcessors = new ConcurrentHashMap<Integer, Map<String, HttpProcessor>>();
	
	/**
	 * Synchronized so that two first registrations for the same port cannot each create an inner
	 * map and one overwrite the other. A second processor for the same port and path replaces the
	 * first.
	 */
	public static synchronized void addProcessor(int port, String uri, HttpProcessor processor) {
		Map<String, HttpProcessor> processors = mProcessors.get(port);
		if(processors == null) {
			processors = new ConcurrentHashMap<String, HttpProcessor>();
			mProcessors.put(port, processors);
		}
		processors.put(trim(uri), processor);
	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Map<String, HttpProcessor> processors = mProcessors.get(req.getLocalPort());
		// The URI is trimmed the same way as at registration, so "/a.B" and "a.B" find the same
		// entry.
		HttpProcessor processor = (processors == null ? null : processors.get(trim(req.getRequestURI())));
		if(processor == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "Service not found.");
			return;
		}
		processor.invoke(req, res);
	}
	
	// a leading '/' does not count
	private static String trim(String uri) {
		if(uri == null) {
			return "";
		}
		// Only one slash is removed, so "//x" becomes "/x" and will not match a processor
		// registered as "x".
		return uri.startsWith("/") ? uri.substring(1) : uri;
	}
}
