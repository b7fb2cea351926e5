// Stand-in for Dubbo's ClassHelper.
package com.alibaba.dubbo.common.utils;

import java.util.HashMap;
import java.util.Map;

public class ClassHelper {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        Class<?>[] types = {boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class, void.class};
        for (Class<?> type : types) {
            PRIMITIVES.put(type.getName(), type);
        }
    }

    // the class of a primitive's name, else null
    public static Class<?> resolvePrimitiveClassName(String name) {
        return name == null ? null : PRIMITIVES.get(name);
    }

    /**
     * Names such as "int[]" or "String[]" reach Class.forName and fail here, unlike Dubbo, which
     * resolves them.
     */
    public static Class<?> forName(String name, ClassLoader loader) throws ClassNotFoundException {
        Class<?> type = resolvePrimitiveClassName(name);
        return type != null ? type : Class.forName(name, false, loader);
    }
}
