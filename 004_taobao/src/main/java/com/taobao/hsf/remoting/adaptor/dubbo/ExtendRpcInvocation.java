/*
 * Wraps a Dubbo RpcInvocation built from a reflective Method and its arguments, and keeps that
 * Method so later code can read it back through getMethod.
 */
package com.taobao.hsf.remoting.adaptor.dubbo;

import com.alibaba.dubbo.rpc.RpcInvocation;

import java.lang.reflect.Method;

public class ExtendRpcInvocation extends RpcInvocation {
    private static final long serialVersionUID = 1L;
    private final Method method;

    public ExtendRpcInvocation(Method method, Object[] arguments) {
        super(method, arguments);
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }
}
