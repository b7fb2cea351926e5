// Stand-in for Dubbo's registry: publishes and watches URLs.
package com.alibaba.dubbo.registry;

import com.alibaba.dubbo.common.URL;

public interface Registry {

    void register(URL url);

    void unregister(URL url);

    void subscribe(URL url, NotifyListener listener);
}
