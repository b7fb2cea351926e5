/*
 * Handles one HTTP request by writing its reply to the servlet response; HttpProtocol registers
 * implementations by port and path.
 */
package com.alibaba.dubbo.rpc.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpProcessor {
	
	public void invoke(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException;
}
