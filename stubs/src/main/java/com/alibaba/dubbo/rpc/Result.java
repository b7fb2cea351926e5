// Stand-in for Dubbo's Result.
package com.alibaba.dubbo.rpc;

public interface Result {

    Object getValue();

    Throwable getException();

    boolean hasException();
}
