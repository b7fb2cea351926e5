// Stand-in for Dubbo's ZooKeeper registry factory: one registry per address.
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.RegistryFactory;

import java.util.HashMap;
import java.util.Map;

public class ZookeeperRegistryFactory implements RegistryFactory {

    private static final Map<String, ZookeeperRegistry> REGISTRIES = new HashMap<String, ZookeeperRegistry>();

    public Registry getRegistry(URL url) {
        // the address with its backups names the cluster
        String key = url.getAddress() + "," + url.getParameter("backup", "");
        synchronized (REGISTRIES) {
            ZookeeperRegistry registry = REGISTRIES.get(key);
            if (registry == null) {
                registry = new ZookeeperRegistry(url);
                REGISTRIES.put(key, registry);
            }
            return registry;
        }
    }
}
