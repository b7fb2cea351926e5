// Stand-in for the host framework's registry plug-in point.
package com.taobao.hsf.registry;

import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;

import java.util.List;

public interface Registry {

    void register(ServiceMetadata metadata, List<ServiceURL> serviceURLs);

    void unregister(ServiceMetadata metadata);

    void subscribe(Protocol protocol, ServiceMetadata metadata, RawAddressListener listener);

    void unsubscribe(Protocol protocol, ServiceMetadata metadata, RawAddressListener listener);
}
