// Stand-in for the host framework's class loader helper.
package com.taobao.hsf.util;

public class ClassLoaderUtil {

    public static ClassLoader switchContextLoader(ClassLoader loader) {
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        return before;
    }
}
