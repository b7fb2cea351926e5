// Stand-in for the host framework's future completed by whoever holds it.
package com.taobao.hsf.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettableListenableFuture<V> implements ListenableFuture<V> {

    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> listeners = new ArrayList<Runnable>();
    private V value;
    private Throwable exception;
    private boolean cancelled;

    public boolean set(V value) {
        return complete(value, null, false);
    }

    public boolean setException(Throwable exception) {
        return complete(null, exception, false);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(null, null, true);
    }

    private boolean complete(V v, Throwable t, boolean cancel) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done.getCount() == 0) {
                return false;
            }
            value = v;
            exception = t;
            cancelled = cancel;
            toRun = new ArrayList<Runnable>(listeners);
            listeners.clear();
            done.countDown();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    public void addListener(Runnable listener) {
        synchronized (this) {
            if (done.getCount() > 0) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done.getCount() == 0;
    }

    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return answer();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return answer();
    }

    private synchronized V answer() throws ExecutionException {
        if (cancelled) {
            throw new CancellationException();
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return value;
    }
}
