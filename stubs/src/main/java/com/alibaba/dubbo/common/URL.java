// Stand-in for Dubbo's URL: an immutable protocol://host:port/path?parameters value.
package com.alibaba.dubbo.common;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.taobao.hsf.protocol.ServiceURLRawData;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class URL implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String protocol;
    private final String host;
    private final int port;
    private final String path;
    private final Map<String, String> parameters;

    public URL(String protocol, String host, int port, String path, Map<String, String> parameters) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        TreeMap<String, String> copy = new TreeMap<String, String>();
        if (parameters != null) {
            copy.putAll(parameters);
        }
        this.parameters = Collections.unmodifiableMap(copy);
    }

    public static URL valueOf(String url) {
        // the same address form as the host's raw service URL
        ServiceURLRawData raw = ServiceURLRawData.parseUrl(url.trim());
        String host = raw.getHost();
        return new URL(raw.getProtocol(), host.length() == 0 ? null : host, raw.getPort(), raw.getPath(),
                StringUtils.parseQueryString(raw.getParameterString()));
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getAddress() {
        return port <= 0 ? host : host + ":" + port;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public String getParameter(String key, String defaultValue) {
        String value = parameters.get(key);
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    public boolean getParameter(String key, boolean defaultValue) {
        String value = getParameter(key, (String) null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getParameterAndDecoded(String key) {
        String value = parameters.get(key);
        return value == null ? null : decode(value);
    }

    public String getServiceInterface() {
        return getParameter("interface", path);
    }

    public URL setProtocol(String protocol) {
        return new URL(protocol, host, port, path, parameters);
    }

    public URL removeParameter(String key) {
        Map<String, String> map = new TreeMap<String, String>(parameters);
        map.remove(key);
        return new URL(protocol, host, port, path, map);
    }

    /**
     * Here an empty value is stored and printed as key=; Dubbo's URL returns itself unchanged when
     * the key or the value is empty.
     */
    public URL addParameter(String key, String value) {
        return addParameters(key, value);
    }

    public URL addParameters(String... pairs) {
        Map<String, String> map = new TreeMap<String, String>();
        // A trailing key with no value is silently dropped here, whereas Dubbo's URL throws
        // IllegalArgumentException for an odd number of arguments.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return addParameters(map);
    }

    public URL addParameters(Map<String, String> added) {
        Map<String, String> map = new TreeMap<String, String>(parameters);
        if (added != null) {
            map.putAll(added);
        }
        return new URL(protocol, host, port, path, map);
    }

    public URL addParameterAndEncoded(String key, String value) {
        return addParameter(key, encode(value));
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (path != null) {
            sb.append('/').append(path);
        }
        String sep = "?";
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = "&";
            }
        }
        return sb.toString();
    }
}
