// Stand-in for the host framework's future that runs listeners once done.
package com.taobao.hsf.util.concurrent;

import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {

    // Runs the listener once done; at once when done already.
    void addListener(Runnable listener);
}
