// Stand-in for the host framework's parsed protocol://host:port/path?parameters address.
package com.taobao.hsf.protocol;

public class ServiceURLRawData {

    private final String protocol;
    private final String host;
    private final int port;
    private final String path;
    private final String parameterString;

    public ServiceURLRawData(String protocol, String host, int port, String path, String parameterString) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.parameterString = parameterString;
    }

    // Absent parts: protocol, path and parameters null, port 0. A bad port throws.
    public static ServiceURLRawData parseUrl(String url) {
        String rest = url;
        String parameters = null;
        int i = rest.indexOf('?');
        if (i >= 0) {
            parameters = rest.substring(i + 1);
            rest = rest.substring(0, i);
        }
        String protocol = null;
        i = rest.indexOf("://");
        if (i >= 0) {
            protocol = rest.substring(0, i);
            rest = rest.substring(i + 3);
        }
        String path = null;
        i = rest.indexOf('/');
        if (i >= 0) {
            path = rest.substring(i + 1);
            rest = rest.substring(0, i);
        }
        int port = 0;
        i = rest.lastIndexOf(':');
        if (i >= 0) {
            port = Integer.parseInt(rest.substring(i + 1));
            rest = rest.substring(0, i);
        }
        return new ServiceURLRawData(protocol, rest, port, path, parameters);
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

    public String getPath() {
        return path;
    }

    public String getParameterString() {
        return parameterString;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        sb.append(host);
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (path != null) {
            sb.append('/').append(path);
        }
        if (parameterString != null) {
            sb.append('?').append(parameterString);
        }
        return sb.toString();
    }
}
