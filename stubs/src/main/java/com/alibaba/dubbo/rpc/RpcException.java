// Stand-in for Dubbo's RpcException.
package com.alibaba.dubbo.rpc;

/**
 * Only a message-and-cause constructor and no error code, unlike Dubbo's RpcException.
 */
public class RpcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
