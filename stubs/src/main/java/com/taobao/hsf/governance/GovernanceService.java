// Stand-in for the host framework's governance service: config by dataId and group.
package com.taobao.hsf.governance;

public interface GovernanceService {

    void getConfig(String dataId, String uniqueName, String group, GovernanceListener listener, String errorMsg);

    void unRegister(String dataId, String group);

    String getConfig(String dataId, String uniqueName, String group, long timeoutMs, String errorMsg);

    void getConfigSync(String dataId, String uniqueName, String group, GovernanceListener listener, String errorMsg);
}
