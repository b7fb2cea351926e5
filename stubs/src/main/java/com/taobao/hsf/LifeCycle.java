// Stand-in for the host framework's life cycle of a plug-in.
package com.taobao.hsf;

public interface LifeCycle {

    void start();

    void stop();
}
