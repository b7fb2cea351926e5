package com.taobao.hsf2dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.Registry;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.registry.RawAddressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One service's view of one Dubbo registry: hands the providers it hears, as accepted by the
 * protocol, on to the HSF address listener.
 */
public class RegistryDirectory<T> implements NotifyListener {

    private final DubboRegistry dubboRegistry;
    private final String serviceUniqueName;
    private final URL url;
    private final Protocol protocol;
    private final ServiceMetadata metadata;
    private final RawAddressListener listener;
    private Registry registry;

    public RegistryDirectory(DubboRegistry dubboRegistry, String serviceUniqueName, URL url,
                             Protocol protocol, ServiceMetadata metadata, RawAddressListener listener) {
        this.dubboRegistry = dubboRegistry;
        this.serviceUniqueName = serviceUniqueName;
        this.url = url;
        this.protocol = protocol;
        this.metadata = metadata;
        this.listener = listener;
    }

    /**
     * The registry URL with its parameters replaced by the consumer's, taken from "refer".
     */
    public URL getUrl() {
        String refer = url.getParameterAndDecoded("refer");
        if (refer == null || refer.length() == 0) {
            return url;
        }
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath(),
                StringUtils.parseQueryString(refer));
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void subscribe(URL subscribeUrl) {
        registry.subscribe(subscribeUrl, this);
    }

    /**
     * Gets the whole current list each time; passes on the providers the protocol accepts.
     */
    @Override
    public void notify(List<URL> urls) {
        List<String> addresses = new ArrayList<String>();
        for (URL u : urls) {
            String category = u.getParameter("category", "providers");
            if ("providers".equals(category)) {
                String address = u.toString();
                if (protocol.accept(metadata, address) != null) {
                    addresses.add(address);
                }
            }
        }
        listener.onAddressChanged(addresses);
    }
}
