// Stand-in for the host framework's one-argument function.
package com.taobao.hsf.util.concurrent;

public interface Func1<T, R> {

    R call(T t);
}
