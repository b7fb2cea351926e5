// Stand-in for Dubbo's RpcResult: a return value or an exception.
package com.alibaba.dubbo.rpc;

import java.io.Serializable;

/**
 * Lacks Dubbo's recreate, which rethrows the exception or returns the value.
 */
public class RpcResult implements Result, Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;
    private Throwable exception;

    public RpcResult(Object value) {
        this.value = value;
    }

    public RpcResult(Throwable exception) {
        this.exception = exception;
    }

    public Object getValue() {
        return value;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean hasException() {
        return exception != null;
    }
}
