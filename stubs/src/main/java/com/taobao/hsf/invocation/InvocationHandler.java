// Stand-in for the host framework's asynchronous invocation handler.
package com.taobao.hsf.invocation;

import com.taobao.hsf.util.concurrent.ListenableFuture;

public interface InvocationHandler {

    ListenableFuture<RPCResult> invoke(Invocation invocation) throws Throwable;
}
