package com.alibaba.dubbo.common.threadpool;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;

import java.util.concurrent.Executor;

public interface ThreadPool {
	
	/**
	 * Thread pool
	 * @param url URL contains thread parameter
	 * @return thread pool
	 */
	@Adaptive("threadpool")
	Executor getExecutor(URL url);
	
}
