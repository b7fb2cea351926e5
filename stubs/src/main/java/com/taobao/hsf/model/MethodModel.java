// Stand-in for the host framework's model of one method of a service.
package com.taobao.hsf.model;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.model.metadata.ServiceMetadata;

import java.lang.reflect.Method;

public class MethodModel {

    private final ServiceMetadata metadata;
    private final Method method;

    public MethodModel(ServiceMetadata metadata, Method method) {
        this.metadata = metadata;
        this.method = method;
    }

    public ServiceMetadata getMetadata() {
        return metadata;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName(HSFRequest request) {
        return method.getName();
    }
}
