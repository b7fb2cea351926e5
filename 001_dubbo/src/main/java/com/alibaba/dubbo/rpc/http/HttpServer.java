/*
 * Lifecycle of one HTTP listener: start, stop, and the port it serves.
 */
package com.alibaba.dubbo.rpc.http;

public interface HttpServer {
	
	void start();
	
	void stop();
	
	int getPort();
}
