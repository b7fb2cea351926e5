// Stand-in for Dubbo's PojoUtils.
package com.alibaba.dubbo.common.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PojoUtils {

    private static final Set<Class<?>> WRAPPERS = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            Boolean.class, Byte.class, Character.class, Short.class, Integer.class,
            Long.class, Float.class, Double.class, Void.class));

    // a plain bean: not a primitive, wrapper, String, Date, array, collection or map
    public static boolean isPojo(Class<?> type) {
        return !type.isPrimitive() && !type.isArray() && !WRAPPERS.contains(type)
                && type != String.class && !Date.class.isAssignableFrom(type)
                && !Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type);
    }
}
