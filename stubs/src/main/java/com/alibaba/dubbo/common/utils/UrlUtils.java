// Stand-in for Dubbo's URL helper: reads an address list with backups.
package com.alibaba.dubbo.common.utils;

import com.alibaba.dubbo.common.URL;

import java.util.Map;

public class UrlUtils {

    // "h1:p1,h2:p2?k=v": the first host is the address, the others go to "backup";
    // defaults give the protocol where the address has none, and absent parameters.
    public static URL parseURL(String address, Map<String, String> defaults) {
        String hosts = address.trim();
        String head = "";
        int i = hosts.indexOf("://");
        if (i >= 0) {
            head = hosts.substring(0, i + 3);
            hosts = hosts.substring(i + 3);
        }
        String tail = "";
        i = indexOfAny(hosts, '/', '?');
        if (i >= 0) {
            tail = hosts.substring(i);
            hosts = hosts.substring(0, i);
        }
        String[] parts = hosts.split(",");
        URL url = URL.valueOf(head + parts[0].trim() + tail);
        StringBuilder backup = new StringBuilder();
        for (int j = 1; j < parts.length; j++) {
            if (parts[j].trim().length() > 0) {
                backup.append(backup.length() > 0 ? "," : "").append(parts[j].trim());
            }
        }
        if (backup.length() > 0) {
            url = url.addParameter("backup", backup.toString());
        }
        if (defaults != null) {
            for (Map.Entry<String, String> e : defaults.entrySet()) {
                if ("protocol".equals(e.getKey())) {
                    if (url.getProtocol() == null) {
                        url = url.setProtocol(e.getValue());
                    }
                } else if (url.getParameter(e.getKey()) == null) {
                    url = url.addParameter(e.getKey(), e.getValue());
                }
            }
        }
        return url;
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }
}
