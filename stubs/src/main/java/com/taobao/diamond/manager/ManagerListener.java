// Stand-in for the config server client's listener: gets the config text at each change.
package com.taobao.diamond.manager;

import java.util.concurrent.Executor;

public interface ManagerListener {

    Executor getExecutor();

    void receiveConfigInfo(String configInfo);
}
