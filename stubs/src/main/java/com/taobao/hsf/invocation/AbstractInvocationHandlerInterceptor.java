// Stand-in for the host framework's base of handlers that wrap another handler.
package com.taobao.hsf.invocation;

public abstract class AbstractInvocationHandlerInterceptor implements InvocationHandlerInterceptor {

    protected InvocationHandler delegate;

    public void setInvocationHandler(InvocationHandler invocationHandler) {
        this.delegate = invocationHandler;
    }
}
