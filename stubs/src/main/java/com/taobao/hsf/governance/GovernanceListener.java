// Stand-in for the host framework's governance config callback.
package com.taobao.hsf.governance;

public interface GovernanceListener {

    void process(String uniqueName, String config);
}
