// Stand-in for the middleware logger's error code helper.
package com.taobao.middleware.logger.support;

public class LoggerHelper {

    public static String getErrorCodeStr(String product, String code, String type, String message) {
        return "[" + product + "][" + code + "][" + type + "] " + message;
    }
}
