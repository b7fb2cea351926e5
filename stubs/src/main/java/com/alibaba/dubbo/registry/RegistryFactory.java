// Stand-in for Dubbo's registry factory: the extension is chosen by the URL's protocol.
package com.alibaba.dubbo.registry;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;

public interface RegistryFactory {

    @Adaptive({"protocol"})
    Registry getRegistry(URL url);
}
