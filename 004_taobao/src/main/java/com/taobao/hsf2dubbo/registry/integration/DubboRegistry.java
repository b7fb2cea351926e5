/*
 * Bridges HSF service registration and subscription onto Dubbo registries. By default, the
 * per-service address lists fed in through `addProviderConfigAddress` and
 * `addConsumerConfigAddress` are used. When hsf.dubbo.config.registry.original is false, a single
 * address string is used instead, taken from the `registryAddress` property or the
 * hsf.registry.address config and parsed by `processBackupHost`. `register` and `unregister`
 * publish or withdraw each registry URL's encoded export parameter. `subscribe` creates one
 * `RegistryDirectory` per registry through `doRefer` and records it in `referenceDirectory`. All
 * caches are static and shared by every instance.
 */
package com.taobao.hsf2dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.taobao.hsf.configuration.Config;
import com.taobao.hsf.configuration.ConfigService;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.registry.RawAddressListener;
import com.taobao.hsf.registry.Registry;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the HSF `Registry` contract by delegating to Dubbo registries obtained from the
 * adaptive `RegistryFactory`.
 */
public class DubboRegistry implements Registry {

    private final static Logger LOGGER = LoggerInit.LOGGER;

    public static final String ADD_DUBBO_REGISTRY_FLAG = "addExtraDubboRegistry";

    /**
     * 配置是否使用dubbo注册中心的开关
     */
    public static final String USE_DUBBO_CONFIG_REGISTRY_KEY = "hsf.dubbo.config.registry";

    /**
     * 配置是否使用原有配置的dubbo注册中心
     */
    public static final String USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY = "hsf.dubbo.config.registry.original";

    /**
     * 通过SPI加载的机制, 获取注册中心工厂类
     */

    private final static RegistryFactory registryFactory = ExtensionLoader.getExtensionLoader(RegistryFactory.class)
            .getAdaptiveExtension();

    /**
     * Provider registry URLs per unique Dubbo service name, filled by `addProviderConfigAddress`.
     * Used by `register` and `unregister` when the original-config switch is on.
     */
    private final static ConcurrentHashMap<String, List<URL>> providerRegistryAddressCache =
            new ConcurrentHashMap<String, List<URL>>();

    /**
     * Consumer registry URLs per unique Dubbo service name, filled by `addConsumerConfigAddress`.
     * Read by `subscribe` in original-config mode.
     */
    private final static ConcurrentHashMap<String, List<URL>> consumerRegistryAddressCache =
            new ConcurrentHashMap<String, List<URL>>();

    /**
     * Registry URLs that `register` built from the single address string. `unregister` reads them
     * back in that mode so it withdraws the same export URLs.
     */
    private final static ConcurrentHashMap<String, List<URL>> hsfProviderRegistryAddressCache =
            new ConcurrentHashMap<String, List<URL>>();

    private final static ConcurrentHashMap<String, List<URL>> hsfConsumerRegistryAddressCache =
            new ConcurrentHashMap<String, List<URL>>();

    private Config config = HSFServiceContainer.getInstance(ConfigService.class).getConfig();

    private String registryAddress;
    /**
     * Config key used as a fallback when `registryAddress` is null or empty.
     */
    private static final String HSF_REGISTRY_ADDRESS = "hsf.registry.address";
    public String getRegistryAddress() {
        return registryAddress;
    }

    public void setRegistryAddress(String registryAddress) {
        this.registryAddress = registryAddress;
    }

    /**
     * HSF2Dubbo中的服务所对应的dubbo注册中心指针
     */
    private final static ConcurrentHashMap<String, List<RegistryDirectory>> referenceDirectory =
            new ConcurrentHashMap<String, List<RegistryDirectory>>();

    /**
     * Both switches default to true, so Dubbo registration happens unless either
     * hsf.dubbo.config.registry or need.dubbo.registry is explicitly false.
     */
    private boolean useDubboRegistry() {
        boolean useHsfDubboRegistry = config.getBoolean(USE_DUBBO_CONFIG_REGISTRY_KEY, true);
        boolean needDubboRegistry = config.getBoolean("need.dubbo.registry", true);
        if (useHsfDubboRegistry && needDubboRegistry) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void register(ServiceMetadata metadata, List<ServiceURL> serviceURLs) {
        if (!useDubboRegistry()) {
            return;
        }
        List<URL> urls = null;
        //获取服务唯一接口名字
        String serviceUniqueName = metadata.getUniqueDubboName();
        // True selects the per-service lists from `addProviderConfigAddress`. False builds URLs
        // from one address string, with the instance property taking precedence over config.
        if (config.getBoolean(USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, true)) {
            //获得该服务配置的注册中心地址列表
            urls = providerRegistryAddressCache.get(serviceUniqueName);
        } else {
            String registryAddressToUse = this.registryAddress;
            if(registryAddressToUse == null || registryAddressToUse.isEmpty()){
                registryAddressToUse = config.getString(HSF_REGISTRY_ADDRESS);
            }
            if(registryAddressToUse != null && !registryAddressToUse.isEmpty()){

                // Only service URLs whose protocol is "dubbo" (any case) are published. With no
                // such URL, `urls` becomes an empty list and only the warning below is logged.
                List<ServiceURL> dubboServiceURLs = new ArrayList<ServiceURL>();
                for (ServiceURL serviceURL : serviceURLs) {
                    if ((serviceURL.getProtocol() != null)
                            && (serviceURL.getProtocol().equalsIgnoreCase("dubbo"))) {
                        dubboServiceURLs.add(serviceURL);
                    }
                }
                List<URL> result = new ArrayList<URL>();
                for(ServiceURL dubboServiceURL : dubboServiceURLs){
                    // A fresh registry URL is parsed for every Dubbo service URL, so each carries
                    // its own export parameter. For example, two Dubbo service URLs yield two
                    // registry URLs to the same address.
                    URL url = processBackupHost(registryAddressToUse);
                    //地址未带协议时使用remote协议
                    if(url.getProtocol() == null){
                        url = url.setProtocol("remote");
                    }
                    //用户拼接发布地址
                    url = url.addParameterAndEncoded("export", dubboServiceURL.getUrl());
                    result.add(url);
                }
                urls = result;
                // Cached so that `unregister` can find the same URLs later, since this mode has no
                // other record of them.
                hsfProviderRegistryAddressCache.put(serviceUniqueName, urls);
            }
        }
        if (urls != null && !urls.isEmpty()) {
            //循环所有注册中心地址,一个一个的注册(主备)
            for (URL url : urls) {
                //获取服务信息
                if (url.getProtocol().equalsIgnoreCase("registry")) {
                    url = url.setProtocol(
                            url.getParameter("registry",
                                    "dubbo")).removeParameter(
                            "registry");
                }
                //一个注册中心对应一个注册中心对象
                final com.alibaba.dubbo.registry.Registry registry = registryFactory.getRegistry(url);

                //获取发布地址
                String export = url.getParameterAndDecoded("export");
                // An empty export aborts the loop with an exception, and registries earlier in the
                // list keep the registrations already made.
                if (export != null && export.length() != 0) {
                    URL providerUrl = URL.valueOf(export);

                    // Registration goes to the provider URL decoded from export, not to the
                    // registry URL itself, with v=2.0 added.
                    registry.register(providerUrl
                            .addParameters("v", "2.0"));
                } else {
                    throw new IllegalArgumentException(
                            "The registry export url is null! registry: " + url);
                }
            }
        } else {
            LOGGER.warn("no dubbo registry for service : " + serviceUniqueName);
        }
    }

    @Override
    public void unregister(ServiceMetadata metadata) {
        // Mirrors `register`: the same switch picks the cache, and the same protocol rewrite and
        // export decoding are applied before unregistering.
        if (!useDubboRegistry()) {
            return;
        }
        List<URL> urls = null;
        String serviceUniqueName = metadata.getUniqueDubboName();
        if (config.getBoolean(USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, true)) {
            urls = providerRegistryAddressCache.get(serviceUniqueName);
        } else {
            // Holds entries only for services that `register` published in single-address mode, so
            // other services are silently skipped.
            urls = hsfProviderRegistryAddressCache.get(serviceUniqueName);
        }
        if (urls != null) {
            for (URL url : urls) {
                if (url.getProtocol().equalsIgnoreCase("registry")) {
                    url = url.setProtocol(
                            url.getParameter("registry",
                                    "dubbo")).removeParameter(
                            "registry");
                }
                final com.alibaba.dubbo.registry.Registry registry = registryFactory.getRegistry(url);

                String export = url.getParameterAndDecoded("export");
                if (export != null && export.length() != 0) {
                    URL providerUrl = URL.valueOf(export);
                    registry.unregister(providerUrl.addParameters("v", "2.0"));
                } else {
                    throw new IllegalArgumentException(
                            "The registry export url is null! registry: " + url);
                }
            }
        }
    }

    /**
     * 根据hsf服务元素据到dubbo注册中心订阅服务
     *
     * @param protocol
     * @param metadata
     * @param listener
     */
    @Override
    public synchronized void subscribe(Protocol protocol, ServiceMetadata metadata,
                          RawAddressListener listener) {
        // The method is synchronized, so the already-subscribed check and `doRefer`'s recording
        // into `referenceDirectory` cannot interleave between threads.
        if (!useDubboRegistry()) {
            return;
        }

        final String interfaceName = metadata.getInterfaceName();
        String serviceUniqueName = metadata.getUniqueDubboName();
        if ((serviceUniqueName == null) || (interfaceName == null) ||
                (interfaceName.length() == 0) || (serviceUniqueName.length() == 0)) {
            return;
        }

        List<URL> urls = null;
        if (config.getBoolean(USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, true)) {
            urls = consumerRegistryAddressCache.get(serviceUniqueName);
        } else {
            String registryAddressToUse = this.registryAddress;
            if(registryAddressToUse == null || registryAddressToUse.isEmpty()){
                registryAddressToUse = config.getString(HSF_REGISTRY_ADDRESS);
            }
            if(registryAddressToUse != null && !registryAddressToUse.isEmpty()){
                List<URL> result = new ArrayList<URL>();
                URL url = processBackupHost(registryAddressToUse);
                //地址未带协议时使用remote协议
                if(url.getProtocol() == null){
                    url = url.setProtocol("remote");
                }
                //拼接消费者引用参数
                url = url.addParameterAndEncoded("refer", StringUtils.toQueryString(getConsumerDubboURL(metadata).getParameters()));
                result.add(url);
                urls = result;
            }
        }
        if (urls == null || urls.size() == 0) {
            LOGGER.warn("no dubbo registry for service : " + serviceUniqueName);
            return;
        }
        //订阅规则:如果已经订阅好直接跳过
        if (referenceDirectory.containsKey(serviceUniqueName)) {
            return;
        }

        //注册地址监听,当注册中心有任何变动的时候需要告知HSF对应的监听类
        DubboRawAddressListenerInterceptor dubboAddressListenerInterceptor = new DubboRawAddressListenerInterceptor();
        dubboAddressListenerInterceptor.setAddressListener(listener);
        //订阅dubbo所有的注册中心地址(一个服务可以发布到多个注册中心)
        for (URL url : urls) {
            if (url.getProtocol().equalsIgnoreCase("registry")) {
                url = url.setProtocol(
                        url.getParameter("registry", "dubbo"))
                        .removeParameter("registry");
            }
            com.alibaba.dubbo.registry.Registry registry = registryFactory.getRegistry(url);
            doRefer(registry, interfaceName, serviceUniqueName, url, protocol, metadata,
                    dubboAddressListenerInterceptor);
        }
    }

    /**
     * Creates a directory for one registry, optionally registers this process as a consumer,
     * subscribes the directory, and then records it under the service name.
     */
    private <T> void doRefer(com.alibaba.dubbo.registry.Registry registry, String type,
                             String serviceUniqueName, URL url, Protocol protocol,
                             ServiceMetadata metadata, RawAddressListener listener) {
        //创建一个注册中心服务文件夹引用,注册好这个引用
        final RegistryDirectory<T> directory = new RegistryDirectory<T>(this, serviceUniqueName, url, protocol, metadata, listener);
        //注册消费者到dubbo注册中心
        directory.setRegistry(registry);
        // Consumer URL on the local host with port 0, whose path is the interface name and whose
        // parameters are copied from the directory's URL.
        URL subscribeUrl = new URL("consumer",
                NetUtils.getLocalHost(), 0, type,
                directory.getUrl().getParameters());
        // Consumers are registered unless the interface is the wildcard "*" or the registry URL
        // carries register=false. check=false is set on the consumer entry.
        if (!"*".equals(url.getServiceInterface())) {
            if (url.getParameter("register", true)) {
                registry.register(subscribeUrl.addParameters("category",
                                "consumers", "check",
                                String.valueOf(false), "v", "2.0"));
            }
        }

        //subscribe方法中完成了对providers、configurators、routers路径的订阅
        directory.subscribe(subscribeUrl.addParameter("category",
                "providers,configurators,routers"));

        //记录该服务对应的注册中心目录
        if (referenceDirectory.get(serviceUniqueName) == null) {
            List<RegistryDirectory> lsRegistry = new ArrayList<RegistryDirectory>();
            referenceDirectory.putIfAbsent(serviceUniqueName, lsRegistry);
        }
        referenceDirectory.get(serviceUniqueName).add(directory);
    }

    @Override
    public void unsubscribe(Protocol protocol, ServiceMetadata metadata,
                            RawAddressListener listener) {
    }

    /**
     * Derives the interface from the text before the first ":" of the unique name, for example
     * "com.foo.Bar:1.0.0" gives "com.foo.Bar". With no colon, no interface key is set, while group
     * and version are always put, even when null.
     */
    private URL getConsumerDubboURL(ServiceMetadata metadata) {
        String protocol = "consumer";
        Map<String, String> map = new HashMap<String, String>();
        if (metadata.getUniqueName().indexOf(":") != -1) {
            map.put("interface", metadata.getUniqueName().substring(0,
                    metadata.getUniqueName().indexOf(":")));
        }
        map.put("group", metadata.getGroup());
        map.put("version", metadata.getVersion());
        return new URL(protocol, NetUtils.getLocalHost(), 0,
                metadata.getInterfaceName(), map);
    }

    /**
     * 为消费者配置dubbo注册中心
     *
     * @param uniqueServiceName dubbo唯一服务名
     * @param address           value应该为List<URL>
     */
    public void addConsumerConfigAddress(String uniqueServiceName, Object address) {

        if (address == null) {
            return;
        }
        // Anything that is not a `List` is dropped with a warning. Element types are not checked
        // by the cast below.
        if (!(address instanceof List)) {
            LOGGER.warn("请注意是否存在相同的消费者使用不同注册中心的情况");
            return;
        }
        // put返回null代表put成功
        if ((consumerRegistryAddressCache.putIfAbsent(uniqueServiceName, (List<URL>) address) != null)) {
            LOGGER.warn("请注意是否配置了多个服务: " + uniqueServiceName + ", 但是使用不同注册中心的情况");
        }
    }

    /**
     * 为生产者配置dubbo注册中心
     *
     * @param address
     */
    public void addProviderConfigAddress(String uniqueServiceName, List<URL> address) {

        // A null or empty list leaves the cache unchanged, so a service with no addresses gets no
        // entry.
        if (address == null || address.isEmpty()) {
            return;
        }
        // The synchronized list is created once per name, and the `addAll` below appends. Repeated
        // calls therefore accumulate URLs, duplicates included, rather than replacing them.
        providerRegistryAddressCache.putIfAbsent(uniqueServiceName,
                Collections.synchronizedList(new ArrayList<URL>()));
        providerRegistryAddressCache.get(uniqueServiceName).addAll(address);
    }

    /**
     * Parses a registry address string into a Dubbo URL. Surrounding whitespace is trimmed first.
     * A null input fails at the trim, so callers check for emptiness before calling.
     */
    public static URL processBackupHost(String raw) {
        raw = raw.trim();
        if (raw.startsWith("zookeeper://")) {
            String protocol = org.apache.commons.lang.StringUtils.substringBefore(raw, "://");
            String hosts = org.apache.commons.lang.StringUtils.substringAfter(raw, "://");
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("protocol", protocol);
            return UrlUtils.parseURL(hosts, attributes);
        } else {
            return URL.valueOf(raw);
        }
    }
}
