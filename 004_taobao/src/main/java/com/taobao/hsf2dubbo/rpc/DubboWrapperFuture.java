package com.taobao.hsf2dubbo.rpc;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.exception.HSFException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The future a Dubbo caller gets: it answers with the app response of the wrapped HSF response.
 */
public class DubboWrapperFuture implements Future<Object> {

    private final Future<HSFResponse> future;

    public DubboWrapperFuture(Future<HSFResponse> future) {
        this.future = future;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    public boolean isDone() {
        return future.isDone();
    }

    public Object get() throws InterruptedException, ExecutionException {
        return appResponse(future.get());
    }

    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return appResponse(future.get(timeout, unit));
    }

    // A framework error or a thrown exception fails the get, as in Dubbo.
    private static Object appResponse(HSFResponse response) throws ExecutionException {
        if (response.isError()) {
            throw new ExecutionException(new HSFException(response.getErrorMsg()));
        }
        Object app = response.getAppResponse();
        if (app instanceof Throwable) {
            throw new ExecutionException((Throwable) app);
        }
        return app;
    }
}
