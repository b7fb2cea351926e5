// Stand-in for the host framework's thread pools: a shared callback pool and one pool per service.
package com.taobao.hsf.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolService {

    private final ExecutorManager executorManager = new ExecutorManager();
    private ExecutorService callbackExecutor;

    public synchronized Executor callbackExecutor() {
        if (callbackExecutor == null) {
            callbackExecutor = Executors.newCachedThreadPool(daemonFactory("hsf-callback"));
        }
        return callbackExecutor;
    }

    public ExecutorManager getExecutorManager() {
        return executorManager;
    }

    private static ThreadFactory daemonFactory(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    // Keeps one pool per name.
    public static class ExecutorManager {

        private final Map<String, ThreadPoolExecutor> executors = new ConcurrentHashMap<String, ThreadPoolExecutor>();

        public synchronized ThreadPoolExecutor allocateExecutor(String name, int core, int max) {
            ThreadPoolExecutor executor = executors.get(name);
            if (executor == null) {
                executor = new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), daemonFactory(name));
                executors.put(name, executor);
            }
            return executor;
        }

        public ThreadPoolExecutor getExecutor(String name) {
            return executors.get(name);
        }
    }
}
