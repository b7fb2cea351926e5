package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.taobao.hsf.annotation.Name;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.io.provider.ProviderServer;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.protocol.ServiceURLRawData;
import com.taobao.hsf.threadpool.ThreadPoolService;
import com.taobao.hsf.util.AppInfoUtils;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.middleware.logger.support.LoggerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Name("DUBBO")
public class DubboProtocol implements Protocol {

    public static final String PROTOCOL_HEAD = "dubbo";
    /**
     * Filled once in the static block as an unmodifiable list with the single entry "dubbo".
     */
    public static final List<String> SUPPORTED_PROTOCOL;

    static {
        List<String> tmp = new ArrayList<String>();
        tmp.add(PROTOCOL_HEAD);
        SUPPORTED_PROTOCOL = Collections.unmodifiableList(tmp);
    }

    private ProviderServer providerServer = HSFServiceContainer
            .getInstance(ProviderServer.class);
    private ThreadPoolService threadPoolService = HSFServiceContainer
            .getInstance(ThreadPoolService.class);

    @Override
    public List<ServiceURL> export(ServiceMetadata serviceMetadata, InvocationHandler invocationHandler) {

        // The server is started and the executor allocated before any URL is built.
        registerProvider(serviceMetadata);
        List<ServiceURL> serviceURLs = new ArrayList<ServiceURL>();
        // Keyed by port, with the IP as value, matching the argument order passed to
        // getProviderDubboURL below.
        Map<Integer, String> needExportServers = providerServer.severNeedExport();


        for (Map.Entry<Integer, String> server : needExportServers.entrySet()) {
            URL dubboURL = getProviderDubboURL(server.getValue(), server.getKey(),
                    serviceMetadata);

            String dubboString = dubboURL.toString();
            // The Dubbo URL is turned into a string and parsed again into raw data; the URL object
            // itself is also kept on the service URL.
            ServiceURLRawData serviceURLRawData = ServiceURLRawData.parseUrl(dubboString);
            DubboServiceURL dubboServiceURL = new DubboServiceURL(serviceMetadata, serviceURLRawData);
            dubboServiceURL.setDubboURL(dubboURL);

            serviceURLs.add(dubboServiceURL);

        }

        return serviceURLs;

    }

    public void registerProvider(ServiceMetadata metadata) {
        try {
            // If the server fails to start, the error is rethrown with an HSF error-code string
            // and no executor is allocated.
            providerServer.startHSFServer();
        } catch (Exception e) {
            throw new RuntimeException(
                    LoggerHelper.getErrorCodeStr("hsf", "HSF-0016", "环境问题", "启动HSF SERVER失败."), e);
        }

        // The pool is keyed by the service's unique name and sized from its core and max pool
        // settings.
        threadPoolService.getExecutorManager().allocateExecutor(metadata.getUniqueName(),
                metadata.getCorePoolSize(),
                metadata.getMaxPoolSize());
    }

    @Override
    public void unexport(ServiceMetadata serviceMetadata) {
    }

    @Override
    public InvocationHandler refer(ServiceMetadata serviceMetadata) {
        // Returns the same container handler whatever the metadata.
        return HSFServiceContainer.getInstance(InvocationHandler.class, "HSF");
    }

    @Override
    public void unrefer(ServiceMetadata serviceMetadata) {
    }

    @Override
    public List<String> getSupportedProtocol() {
        return SUPPORTED_PROTOCOL;
    }

    @Override
    public ServiceURL accept(ServiceMetadata serviceMetadata, String serviceURL) {
        try {
            ServiceURLRawData serviceURLRawData = ServiceURLRawData.parseUrl(serviceURL);

            if (serviceURLRawData.getPath() == null) {
                return null;
            }

            if(serviceURLRawData.getProtocol() != null && !serviceURLRawData.getProtocol().isEmpty() && !serviceURLRawData.getProtocol().equalsIgnoreCase(PROTOCOL_HEAD)){
                return null;
            }else if(serviceURLRawData.getProtocol() == null || serviceURLRawData.getProtocol().isEmpty()){

                serviceURLRawData = new ServiceURLRawData(PROTOCOL_HEAD,serviceURLRawData.getHost(),
                        serviceURLRawData.getPort(),serviceURLRawData.getPath(),serviceURLRawData.getParameterString());
            }


            return new DubboServiceURL(serviceMetadata, serviceURLRawData);
        } catch (Throwable t) {
            // Any Throwable during parsing means the URL is not accepted.
            return null;
        }
    }


    /**
     * Starts from the string built by getDubboTarget, then adds the service properties; interface
     * is added last, so it ends up as the interface name even if a property uses the same key.
     */
    private URL getProviderDubboURL(String ip, int port,
                                    ServiceMetadata metadata) {

        String data = getDubboTarget(ip, port, metadata);
        URL url = URL.valueOf(data);
        url = url.addParameters(metadata.getServiceProperties());
        url = url.addParameter("interface",metadata.getInterfaceName());
        return url;
    }

    private static final char AND = '&';
    private static final char COLON = ':';
    private static final char QUEST = '?';
    private static final char EQUAL = '=';

    /**
     * Every parameter is appended with a trailing '&'. The dubbo parameter is always present, so
     * there is always a trailing separator for the final deleteCharAt to remove.
     */
    public static String getDubboTarget(String ip, int port,
                                        ServiceMetadata serviceMetadata) {

        StringBuilder sb = new StringBuilder("dubbo://");
        sb.append(ip).append(COLON);
        sb.append(port).append("/");
        sb.append(serviceMetadata.getInterfaceName()).append(QUEST);

        sb.append("group").append(EQUAL);
        sb.append(serviceMetadata.getGroup()).append(AND);

        sb.append("version").append(EQUAL);
        sb.append(serviceMetadata.getVersion()).append(AND);


        sb.append("timeout").append(EQUAL);
        sb.append(serviceMetadata.getTimeout()).append(AND);

        sb.append("dubbo").append(EQUAL);
        sb.append("2.6.1").append(AND);

        // side=provider is added only for provider-side metadata.
        if (serviceMetadata.isProvider()) {
            sb.append("side").append(EQUAL);
            sb.append("provider").append(AND);
        }

        String appName = AppInfoUtils.getAppName();
        // A null or empty app name leaves out the application parameter.
        if (appName != null && !appName.equals("")) {
            sb.append("application").append(EQUAL);
            sb.append(appName).append(AND);

        }

        // drop the trailing separator
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }
}
