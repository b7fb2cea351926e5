// Stand-in for the host framework's synchronous invocation handler.
package com.taobao.hsf.invocation;

public interface SyncInvocationHandler {

    RPCResult invoke(Invocation invocation) throws Throwable;
}
