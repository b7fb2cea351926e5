// Stand-in for Dubbo's Filter.
package com.alibaba.dubbo.rpc;

public interface Filter {

    Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException;
}
