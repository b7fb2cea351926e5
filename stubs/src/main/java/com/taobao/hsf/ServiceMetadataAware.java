// Stand-in for the host framework's hook that hands a plug-in its service metadata.
package com.taobao.hsf;

import com.taobao.hsf.model.metadata.ServiceMetadata;

public interface ServiceMetadataAware {

    void setServiceMetadata(ServiceMetadata serviceMetadata);
}
