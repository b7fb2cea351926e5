// Stand-in for the host framework's service metadata.
package com.taobao.hsf.model.metadata;

import com.taobao.hsf.EnumConfigStyle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceMetadata {

    private String interfaceName;
    private String version = "1.0.0";
    private String group = "HSF";
    private int timeout = 3000;
    private boolean provider;
    private Map<String, String> serviceProperties = new HashMap<String, String>();
    private String filter;
    private Class<?> ifClazz;
    private EnumConfigStyle configStyle = EnumConfigStyle.HSF;
    private Object callbackInvoker;
    private int corePoolSize;
    private int maxPoolSize;
    private Object target;
    private final Map<String, AsyncallMethod> asyncallMethods = new ConcurrentHashMap<String, AsyncallMethod>();

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isProvider() {
        return provider;
    }

    public void setProvider(boolean provider) {
        this.provider = provider;
    }

    public Map<String, String> getServiceProperties() {
        return serviceProperties;
    }

    public void setServiceProperties(Map<String, String> serviceProperties) {
        this.serviceProperties = serviceProperties;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Class<?> getIfClazz() {
        return ifClazz;
    }

    public void setIfClazz(Class<?> ifClazz) {
        this.ifClazz = ifClazz;
    }

    public EnumConfigStyle getConfigStyle() {
        return configStyle;
    }

    public void setConfigStyle(EnumConfigStyle configStyle) {
        this.configStyle = configStyle;
    }

    public Object getCallbackInvoker() {
        return callbackInvoker;
    }

    public void setCallbackInvoker(Object callbackInvoker) {
        this.callbackInvoker = callbackInvoker;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public String getUniqueName() {
        return interfaceName + ":" + version;
    }

    public String getUniqueDubboName() {
        return group + "/" + interfaceName + ":" + version;
    }

    public AsyncallMethod getAsyncallMethod(String methodName) {
        return asyncallMethods.get(methodName);
    }

    // Makes calls of the method asynchronous, answered to the given callback.
    public void addAsyncallMethod(String methodName, Object callbackInstance) {
        asyncallMethods.put(methodName, new AsyncallMethod(callbackInstance));
    }

    public static class AsyncallMethod {

        private final Object callbackInstance;

        public AsyncallMethod(Object callbackInstance) {
            this.callbackInstance = callbackInstance;
        }

        public Object getCallbackInstance() {
            return callbackInstance;
        }
    }
}
