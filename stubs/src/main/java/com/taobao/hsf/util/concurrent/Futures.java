// Stand-in for the host framework's future helpers.
package com.taobao.hsf.util.concurrent;

import java.util.concurrent.ExecutionException;

public class Futures {

    // A future of func's answer, done when the source is; a failure of either fails it.
    public static <T, R> ListenableFuture<R> map(final ListenableFuture<T> source, final Func1<T, R> func) {
        final SettableListenableFuture<R> result = new SettableListenableFuture<R>();
        source.addListener(new Runnable() {
            public void run() {
                try {
                    result.set(func.call(source.get()));
                } catch (ExecutionException e) {
                    result.setException(e.getCause());
                } catch (Throwable t) {
                    result.setException(t);
                }
            }
        });
        return result;
    }
}
