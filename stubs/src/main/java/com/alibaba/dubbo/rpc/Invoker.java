// Stand-in for Dubbo's Invoker.
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.URL;

/**
 * This type does not extend Node, unlike Dubbo's Invoker, which inherits getUrl, isAvailable and
 * destroy from it.
 */
public interface Invoker<T> {

    Class<T> getInterface();

    URL getUrl();

    boolean isAvailable();

    void destroy();

    Result invoke(Invocation invocation) throws RpcException;
}
