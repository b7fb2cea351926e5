// Stand-in for the host framework's address of an exported service.
package com.taobao.hsf.protocol;

import com.taobao.hsf.model.metadata.ServiceMetadata;

public class ServiceURL {

    private final ServiceMetadata serviceMetadata;
    private final ServiceURLRawData rawData;

    public ServiceURL(ServiceMetadata serviceMetadata, ServiceURLRawData rawData) {
        this.serviceMetadata = serviceMetadata;
        this.rawData = rawData;
    }

    public String getProtocol() {
        return rawData.getProtocol();
    }

    public String getUrl() {
        return rawData.toString();
    }
}
