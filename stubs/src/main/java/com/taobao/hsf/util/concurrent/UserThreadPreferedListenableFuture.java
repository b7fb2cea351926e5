// Stand-in for the host framework's future whose get runs the caller's queued tasks first.
package com.taobao.hsf.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UserThreadPreferedListenableFuture<V> implements ListenableFuture<V> {

    private static final long POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(10);

    private final UserThreadPreferedExecutor executor;
    private final ListenableFuture<V> wrapped;

    public UserThreadPreferedListenableFuture(UserThreadPreferedExecutor executor, ListenableFuture<V> wrapped) {
        this.executor = executor;
        this.wrapped = wrapped;
    }

    public void addListener(Runnable listener) {
        wrapped.addListener(listener);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return wrapped.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return wrapped.isCancelled();
    }

    public boolean isDone() {
        return wrapped.isDone();
    }

    public V get() throws InterruptedException, ExecutionException {
        runTasks(Long.MAX_VALUE);
        return wrapped.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        runTasks(unit.toNanos(timeout));
        return wrapped.get(0, TimeUnit.NANOSECONDS);
    }

    // Runs queued tasks here until the wrapped future is done (then once more) or time is up.
    private void runTasks(long timeoutNanos) throws InterruptedException {
        long start = System.nanoTime();
        while (true) {
            boolean done = wrapped.isDone();
            long left = timeoutNanos - (System.nanoTime() - start);
            boolean last = done || left <= 0;
            executor.runQueued(last ? 0 : Math.min(left, POLL_NANOS), TimeUnit.NANOSECONDS);
            if (last) {
                return;
            }
        }
    }
}
