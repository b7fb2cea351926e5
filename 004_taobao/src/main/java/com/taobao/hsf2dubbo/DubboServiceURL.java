package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.protocol.ServiceURLRawData;

/**
 * A service URL of the dubbo protocol; keeps the Dubbo URL it was made from, where there is one.
 */
public class DubboServiceURL extends ServiceURL {

    private URL dubboURL;

    public DubboServiceURL(ServiceMetadata serviceMetadata, ServiceURLRawData rawData) {
        super(serviceMetadata, rawData);
    }

    public URL getDubboURL() {
        return dubboURL;
    }

    public void setDubboURL(URL dubboURL) {
        this.dubboURL = dubboURL;
    }
}
