// Stand-in for the host framework's hook that hands a plug-in its application model.
package com.taobao.hsf;

import com.taobao.hsf.model.ApplicationModel;

public interface ApplicationModelAware {

    void setApplicationModel(ApplicationModel applicationModel);
}
