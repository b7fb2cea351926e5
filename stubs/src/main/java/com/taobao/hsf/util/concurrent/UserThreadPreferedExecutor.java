// Stand-in for the host framework's executor that queues tasks for the caller's own thread.
package com.taobao.hsf.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UserThreadPreferedExecutor implements Executor {

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Runs in the calling thread the tasks queued, waiting up to the time given for the first.
    void runQueued(long timeout, TimeUnit unit) throws InterruptedException {
        Runnable task = tasks.poll(timeout, unit);
        while (task != null) {
            task.run();
            task = tasks.poll();
        }
    }
}
