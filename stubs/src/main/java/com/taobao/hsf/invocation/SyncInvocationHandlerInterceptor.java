// Stand-in for the host framework's synchronous handler that wraps the next one.
package com.taobao.hsf.invocation;

public interface SyncInvocationHandlerInterceptor extends SyncInvocationHandler {

    void setSyncInvocationHandler(SyncInvocationHandler syncInvocationHandler);
}
