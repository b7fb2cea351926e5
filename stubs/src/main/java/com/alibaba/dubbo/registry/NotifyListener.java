// Stand-in for Dubbo's registry listener: hears the current URL list.
package com.alibaba.dubbo.registry;

import com.alibaba.dubbo.common.URL;

import java.util.List;

public interface NotifyListener {

    void notify(List<URL> urls);
}
