// Stand-in for the host framework's provider server: binds a server socket once.
package com.taobao.hsf.io.provider;

import com.alibaba.dubbo.common.utils.NetUtils;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

public class ProviderServer {

    private ServerSocket serverSocket;
    private String ip;

    // Binds on hsf.server.ip (default this host) and hsf.server.port (default 12200, 0 a free port).
    public synchronized void startHSFServer() throws Exception {
        if (serverSocket != null) {
            return;
        }
        String host = System.getProperty("hsf.server.ip");
        if (host == null || host.length() == 0) {
            host = NetUtils.getLocalHost();
        }
        int port = Integer.parseInt(System.getProperty("hsf.server.port", "12200"));
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress(host, port));
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        serverSocket = socket;
        ip = host;
    }

    // The bound port and its ip; empty before the server starts.
    public synchronized Map<Integer, String> severNeedExport() {
        if (serverSocket == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(serverSocket.getLocalPort(), ip);
    }
}
