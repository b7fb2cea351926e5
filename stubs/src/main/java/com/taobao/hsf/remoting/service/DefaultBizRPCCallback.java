// Stand-in for the host framework's task that hands a finished call's response to its listener.
package com.taobao.hsf.remoting.service;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.remoting.client.SendCallBackListener;
import com.taobao.hsf.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class DefaultBizRPCCallback implements Runnable {

    private final Invocation invocation;
    private final ListenableFuture<RPCResult> future;
    private final SendCallBackListener listener;

    public DefaultBizRPCCallback(Invocation invocation, ListenableFuture<RPCResult> future, SendCallBackListener listener) {
        this.invocation = invocation;
        this.future = future;
        this.listener = listener;
    }

    public void run() {
        final HSFResponse response = response();
        Runnable task = new Runnable() {
            public void run() {
                listener.onResponse(response);
            }
        };
        Executor executor = listener.getExecutor();
        if (executor == null) {
            task.run();
        } else {
            executor.execute(task);
        }
    }

    // A failed future gives a response whose error message is the cause's.
    private HSFResponse response() {
        Throwable cause;
        try {
            return future.get().getHsfResponse();
        } catch (ExecutionException e) {
            cause = e.getCause();
        } catch (Throwable t) {
            cause = t;
        }
        HSFResponse response = new HSFResponse();
        response.setErrorMsg(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        return response;
    }
}
