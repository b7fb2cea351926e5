/*
 * Keeps one embedded HTTP server per host and port and registers service objects on it by URL
 * path. export starts a servlet-based server the first time an address is seen and stores it in
 * the shared static map, then attaches an exporter for the path through ServiceDispatcherServlet.
 * destroy empties the map and stops each server.
 */
package com.alibaba.dubbo.rpc.http;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.http.support.DefaultHttpInvocationCodec;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpProtocol {


    private static final Logger                logger = LoggerInit.LOGGER;

    private static final Map<String, HttpServer> mServerMap                 = new ConcurrentHashMap<String, HttpServer>();
    private static final HttpProtocol INSTANCE = new HttpProtocol();

    public static HttpProtocol getInstance(){
        return INSTANCE;
    }

    private HttpProtocol() {
    }

    /**
     * Synchronized so two exports to the same new address cannot both find no server and start
     * two; the server is stored only after start() returns, so a failed start leaves no map entry.
     */
    public synchronized <T> void export(URL url, Class<T> interfaceClass, Object target) throws RpcException {
        String uri = url.getPath();
        String addr = url.getHost() + ":" + url.getPort();
        HttpServer server = mServerMap.get(addr);
        if (server == null) {
            String type = url.getParameter("server", "servlet");
            // A missing or empty server parameter falls back to servlet; any other value throws
            // before a server starts or a processor is registered.
            if ((type == null) || (type.length() == 0) || "servlet".equals(type)) {
                server = new ServletHttpServer(url.getPort());
                server.start();
                mServerMap.put(addr, server);
            } else {
                throw new IllegalArgumentException("Unsupported http server "+ type + ", only support servlet!");
            }
        }
        String codec = url.getParameter("serialization");
        if ((codec != null) && (codec.length() > 0)) {
            // Called only when a serialization value is given; its return value is not kept.
            DefaultHttpInvocationCodec.getContentTypeByCodec(codec);
        }
        InternalHttpRpcExporter <T> exporter = new InternalHttpRpcExporter<T>(interfaceClass, target);
        // Processors are keyed by port and path, so a second export on the same port reuses the
        // running server.
        ServiceDispatcherServlet.addProcessor(url.getPort(), uri, exporter);
    }

    public void destroy()
    {
        // Iterates over a copy of the keys because entries are removed inside the loop; a failing
        // stop is logged and the remaining servers are still stopped.
        for (String key : new ArrayList<String>(mServerMap.keySet())) {
            HttpServer server = mServerMap.remove(key);
            if (server != null) {
                try {
                    if (logger.isInfoEnabled()) {
                        logger.info("Close http server 0.0.0.0:" + server.getPort());
                    }
                    server.stop();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }
}
