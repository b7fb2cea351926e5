// Stand-in for Dubbo's network helper.
package com.alibaba.dubbo.common.utils;

import java.net.InetAddress;

public class NetUtils {

    // This host's address, 127.0.0.1 where it can't be found.
    public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
}
