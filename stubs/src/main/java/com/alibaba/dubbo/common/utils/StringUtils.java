// Stand-in for Dubbo's string helper: query strings to and from maps.
package com.alibaba.dubbo.common.utils;

import java.util.Map;
import java.util.TreeMap;

public class StringUtils {

    // k=v&k2=v2 in key order; empty values are left out.
    public static String toQueryString(Map<String, String> ps) {
        StringBuilder sb = new StringBuilder();
        if (ps != null) {
            for (Map.Entry<String, String> e : new TreeMap<String, String>(ps).entrySet()) {
                if (e.getKey() != null && e.getValue() != null && e.getValue().length() > 0) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(e.getKey()).append('=').append(e.getValue());
                }
            }
        }
        return sb.toString();
    }

    public static Map<String, String> parseQueryString(String qs) {
        Map<String, String> map = new TreeMap<String, String>();
        if (qs == null) {
            return map;
        }
        for (String pair : qs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (pair.length() > 0) {
                // A bare key maps to itself here. Dubbo's parseQueryString keeps only key=value
                // pairs and drops it.
                map.put(pair, pair);
            }
        }
        return map;
    }
}
