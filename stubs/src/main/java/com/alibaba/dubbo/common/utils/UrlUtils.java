// Stand-in for Dubbo's URL helper: reads an address list with backups.
package com.alibaba.dubbo.common.utils;

import com.alibaba.dubbo.common.URL;

import java.util.Map;

public class UrlUtils {

    // "h1:p1,h2:p2?k=v": the first host is the address, the others go to "backup";
    // defaults give the protocol and the parameters the address lacks.
    public static URL parseURL(String address, Map<String, String> defaults) {
        String hosts = address.trim();
        String tail = "";
        int i = hosts.indexOf('?');
        if (i >= 0) {
            tail = hosts.substring(i);
            hosts = hosts.substring(0, i);
        }
        String[] parts = hosts.split(",");
        URL url = URL.valueOf(parts[0].trim() + tail);
        if (parts.length > 1) {
            url = url.addParameter("backup", hosts.substring(hosts.indexOf(',') + 1).trim());
        }
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            if ("protocol".equals(e.getKey())) {
                url = url.getProtocol() == null ? url.setProtocol(e.getValue()) : url;
            } else if (url.getParameter(e.getKey()) == null) {
                url = url.addParameter(e.getKey(), e.getValue());
            }
        }
        return url;
    }
}
