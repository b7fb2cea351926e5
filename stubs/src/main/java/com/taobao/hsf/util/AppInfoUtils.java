// Stand-in for the host framework's application info: the name comes from system property project.name.
package com.taobao.hsf.util;

public class AppInfoUtils {

    public static String getAppName() {
        return System.getProperty("project.name");
    }
}
