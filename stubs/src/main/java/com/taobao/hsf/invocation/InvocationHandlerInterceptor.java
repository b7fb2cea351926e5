// Stand-in for the host framework's type of handlers that wrap the next handler.
package com.taobao.hsf.invocation;

public interface InvocationHandlerInterceptor extends InvocationHandler {

    void setInvocationHandler(InvocationHandler invocationHandler);
}
