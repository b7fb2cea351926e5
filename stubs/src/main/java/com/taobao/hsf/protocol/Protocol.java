// Stand-in for the host framework's protocol plug-in point.
package com.taobao.hsf.protocol;

import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.model.metadata.ServiceMetadata;

import java.util.List;

public interface Protocol {

    List<ServiceURL> export(ServiceMetadata serviceMetadata, InvocationHandler invocationHandler);

    void unexport(ServiceMetadata serviceMetadata);

    InvocationHandler refer(ServiceMetadata serviceMetadata);

    void unrefer(ServiceMetadata serviceMetadata);

    List<String> getSupportedProtocol();

    ServiceURL accept(ServiceMetadata serviceMetadata, String serviceURL);
}
