// Stand-in for the host framework's service container: finds plug-ins through ServiceLoader.
package com.taobao.hsf.util;

import com.taobao.hsf.annotation.Name;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class HSFServiceContainer {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();

    public static <T> T getInstance(Class<T> type) {
        return getInstance(type, null);
    }

    public static synchronized <T> T getInstance(Class<T> type, String name) {
        String key = type.getName() + "#" + name;
        Object instance = INSTANCES.get(key);
        if (instance == null) {
            for (T candidate : ServiceLoader.load(type, type.getClassLoader())) {
                Name n = candidate.getClass().getAnnotation(Name.class);
                if (name == null || (n != null && n.value().equalsIgnoreCase(name))) {
                    instance = candidate;
                    break;
                }
            }
            if (instance == null && name == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                try {
                    instance = type.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("can not create " + type.getName(), e);
                }
            }
            if (instance == null) {
                return null;
            }
            INSTANCES.put(key, instance);
        }
        return type.cast(instance);
    }
}
