/*
 * Links service metadata to Dubbo-style registries. Per-service registry URL lists are kept in
 * static maps and turned into registry register, unregister and subscribe calls. Consumer lists
 * must be added through addConsumerConfigAddress before subscribe, or subscribe throws. Provider
 * lists must be added through addProviderConfigAddress before publish or unregister do anything.
 * The constructor hooks the instance into EventDispatcher, so metadata change events unregister
 * and then re-register or re-refer using the metadata's group. The maps are static, so every
 * instance shares them.
 */
package com.taobao.hsf2dubbo.registry.integration;

import com.ali.unit.rule.Router;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.taobao.hsf.event.Event;
import com.taobao.hsf.event.EventDispatcher;
import com.taobao.hsf.event.EventListener;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.metadata.service.dubbo.MetaSupportService;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf2dubbo.TipMessage;
import com.taobao.hsf2dubbo.registry.Registry;
import com.taobao.hsf2dubbo.registry.RegistryFactory;
import com.taobao.hsf2dubbo.registry.internal.RemoteRegistryFactory;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DubboHsf2Reigistry implements MetaSupportService, EventListener{

    private static final Logger LOGGER = LoggerInit.LOGGER;
    private static final RegistryFactory registryFactory = new RemoteRegistryFactory();
    /**
     * Per-service provider registry URLs; lists are synchronized and grow with each
     * addProviderConfigAddress call.
     */
    private static final ConcurrentHashMap<String, List<URL>> providerRegistryAddressCache = new ConcurrentHashMap<String, List<URL>>();
    /**
     * Per-service consumer registry URLs; only the first list given for a name is kept.
     */
    private static final ConcurrentHashMap<String, List<URL>> consumerRegistryAddressCache = new ConcurrentHashMap<String, List<URL>>();
    /**
     * One RegistryDirectory per consumer registry URL, keyed by unique service name; once a key is
     * present, subscribe returns early.
     */
    private static final ConcurrentHashMap<String, List<RegistryDirectory>> referenceDirectory = new ConcurrentHashMap<String, List<RegistryDirectory>>();
    public DubboHsf2Reigistry() {
        EventDispatcher.addEventListener(this);
    }

    @Override
    public synchronized void subscribe(ServiceMetadata metadata) {
        String interfaceName = metadata.getInterfaceName();
        String serviceUniqueName = metadata.getUniqueDubboName();
        if (serviceUniqueName == null || interfaceName == null || interfaceName.length() == 0 || serviceUniqueName.length() == 0) {
            return;
        }
        List<URL> urls = consumerRegistryAddressCache.get(serviceUniqueName);
        if(urls == null || urls.size() == 0)
            throw new IllegalArgumentException("服务[" + serviceUniqueName + "]的注册中心没有找到");
        if(referenceDirectory.containsKey(serviceUniqueName))// 已注册过进行消费则直接返回
            return;
        for (URL url : urls) {
            // The registry parameter becomes the protocol, so registry=zookeeper yields a
            // zookeeper URL and no parameter yields dubbo. Dubbo URLs are immutable, so only the
            // loop variable changes and the cached entry stays as it was.
            url = url.setProtocol(url.getParameter("registry", "dubbo")).removeParameter("registry");
            Registry registry = registryFactory.getRegistry(url);
            doRefer(registry, interfaceName, serviceUniqueName, url);
        }
    }

    /**
     * Registers this host as a consumer, subscribes the directory to provider, configurator and
     * router updates, and records the directory under the service name.
     */
    private <T> void doRefer(Registry registry, String type, String serviceUniqueName, URL url) {
        RegistryDirectory<T> directory = new RegistryDirectory<T>(serviceUniqueName, url);
        directory.setRegistry(registry);
        // The consumer URL uses the local host, port 0, the interface name as path, and the
        // directory URL's parameters.
        URL subscribeUrl = new URL("consumer",  NetUtils.getLocalHost(), 0, type, directory.getUrl().getParameters());

        // A wildcard interface or register=false subscribes without announcing the consumer.
        if (!"*".equals(url.getServiceInterface()) &&  url.getParameter("register",true)) {
            registry.register(subscribeUrl.addParameters("category", "consumers",    "check", String.valueOf(false),  "v", "2.0"));
        }
        directory.subscribe(subscribeUrl.addParameter("category",  "providers"
                           + "," + "configurators"
                           + "," + "routers"));
        // Creates the list the first time a directory is recorded for this service.
        if(referenceDirectory.get(serviceUniqueName) == null){
            List<RegistryDirectory> lsRegistry = new ArrayList<RegistryDirectory>();
            referenceDirectory.put(serviceUniqueName, lsRegistry);
        }
        referenceDirectory.get(serviceUniqueName).add(directory);
    }

    @Override
    public void addConsumerConfigAddress(String uniqueServiceName, Object address) {
        if(address == null)
            return;

        if(!(address instanceof List)) {
            LOGGER.warn("请注意是否存在相同的消费者使用不同注册中心的情况");
            return;
        }
        // A second list for the same name leaves the first in place and only records a warning tip
        // under the ReferenceConfig class name.
        if(consumerRegistryAddressCache.putIfAbsent(uniqueServiceName, (List<URL>)address) != null)
            TipMessage.addWarnString(ReferenceConfig.class.getName(), uniqueServiceName+":请注意是否配置了相同的服务，但是使用不同注册中心的情况");
    }

    @Override
    public void addProviderConfigAddress(String uniqueServiceName, List<URL> address) {
        if(address == null || address.isEmpty())
            return;
        // putIfAbsent followed by get makes racing callers append to one shared synchronized list.
        providerRegistryAddressCache.putIfAbsent(uniqueServiceName, Collections.synchronizedList(new ArrayList<URL>()));
        providerRegistryAddressCache.get(uniqueServiceName).addAll(address);
    }

    /**
     * For each provider registry URL, the decoded export parameter is parsed as the provider URL
     * and unregistered with v=2.0. A URL without export throws after earlier URLs were already
     * unregistered.
     */
    public void unregister(ServiceMetadata metadata) {
        String serviceUniqueName = metadata.getUniqueDubboName();
        List<URL> urls = providerRegistryAddressCache.get(serviceUniqueName);
        if(urls == null)
            return;
        for (URL url : urls) {
            url = url.setProtocol(url.getParameter("registry", "dubbo")).removeParameter("registry");
            Registry registry = registryFactory.getRegistry(url);
            String export = url.getParameterAndDecoded("export");
            if (export != null && export.length() != 0) {
                URL providerUrl = URL.valueOf(export);
                registry.unregister(providerUrl.addParameters("v", "2.0"));
            } else {
                throw new IllegalArgumentException("The registry export url is null! registry: " + url);
            }
        }
    }

    public void publish(ServiceMetadata metadata) {
        // In unit mode, a service whose write mode is center is published only when this host is
        // in the center unit.
        if(Router.isUnitMode()){ // 单元化环境下
            String writeMode = metadata.getWriteMode();
            if(writeMode!=null && writeMode.equals("center")) { // 是中心服务
                if(!Router.isCenterUnit()){ // 但是本机不在中心单元
                    LOGGER.info("接口["+metadata.getInterfaceName()+"]版本["+metadata.getVersion()+"]是中心服务，但是本机不在中心单元，服务未发布！");
                    return;
                }
            }
        }
        String serviceUniqueName = metadata.getUniqueDubboName();
        List<URL> urls = providerRegistryAddressCache.get(serviceUniqueName);
        if(urls == null)
            return;
        // Same rewrite and export handling as unregister, but registering. A missing export throws
        // part way through the list.
        for (URL url : urls) {
            url = url.setProtocol(url.getParameter("registry", "dubbo")).removeParameter("registry");
            Registry registry = registryFactory.getRegistry(url);
            String export = url.getParameterAndDecoded("export");
            if (export != null && export.length() != 0) {
                URL providerUrl = URL.valueOf(export);
                registry.register(providerUrl.addParameters("v", "2.0"));
            } else {
                throw new IllegalArgumentException("The registry export url is null! registry: " + url);
            }
        }
    }

    @Override
    public void onEvent(Event event) {
        String serviceUniqueName;
        List<URL> urls;
        ServiceMetadata metadata;
        switch (event.getEventType()) {
            // Uses the consumer URL list for providers too, and without the registry-to-protocol
            // rewrite that subscribe applies.
            case MetaDataChanged:
                metadata = (ServiceMetadata) event.getSource();
                // Services held back by delayed publishing stay unannounced until the metadata is
                // ready.
                if(!metadata.isReadyToPublish()){
                    LOGGER.info("接口["+metadata.getInterfaceName()+"]版本["+metadata.getDubboVersion()+"]" +
                            "服务使用了延迟发布功能，服务归组已修改，但服务未发布！");
                    break;
                }

                if(Router.isUnitMode()){ // 单元化环境下
                    String writeMode = metadata.getWriteMode();
                    if(writeMode!=null && writeMode.equals("center")) { // 是中心服务
                        if(!Router.isCenterUnit()){ // 但是本机不在中心单元
                            LOGGER.info("接口["+metadata.getInterfaceName()+"]版本["+metadata.getVersion()+"]是中心服务，但是本机不在中心单元，服务未发布！");
                            break;
                        }
                    }
                }

                serviceUniqueName = metadata.getUniqueDubboName();
                urls = consumerRegistryAddressCache.get(serviceUniqueName);
                if(urls != null) {
                    for (URL url : urls){
                        Registry registry = registryFactory.getRegistry(url);
                        // The group is added after the registry lookup, so the lookup sees the URL
                        // without it.
                        url = url.addParameter("group", metadata.getGroup());
                        if(metadata.isProvider()){
                            registry.register(url);
                        } else {
                            // Runs outside subscribe's lock and appends a further directory to the
                            // service's list.
                            doRefer(registry, metadata.getInterfaceName(), serviceUniqueName, url);
                        }
                    }
                }
                break;
            // Unregisters each consumer URL tagged with the group the metadata holds at this
            // moment, ahead of the re-registration done on MetaDataChanged.
            case MetaDataBeforeChanged:
                metadata = (ServiceMetadata) event.getSource();
                serviceUniqueName = metadata.getUniqueDubboName();
                urls = consumerRegistryAddressCache.get(serviceUniqueName);
                if(urls != null){
                    for (URL url : urls){
                        Registry registry = registryFactory.getRegistry(url);
                        registry.unregister(url.addParameter("group", metadata.getGroup()));
                    }
                }
                break;
        }
    }
}
