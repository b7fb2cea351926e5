// Stand-in for the host framework's invocation: type, context, request and executor of one call.
package com.taobao.hsf.invocation;

import com.taobao.hsf.domain.HSFRequest;

import java.util.Map;
import java.util.concurrent.Executor;

public class Invocation {

    private String invokeType;
    private ClientInvocationContext clientInvocationContext;
    private HSFRequest hsfRequest = new HSFRequest();
    private Executor executor;

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public ClientInvocationContext getClientInvocationContext() {
        return clientInvocationContext;
    }

    public void setClientInvocationContext(ClientInvocationContext clientInvocationContext) {
        this.clientInvocationContext = clientInvocationContext;
    }

    public HSFRequest getHsfRequest() {
        return hsfRequest;
    }

    public void setHsfRequest(HSFRequest hsfRequest) {
        this.hsfRequest = hsfRequest;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    // Arguments and properties are those of the request.
    public Object[] getMethodArgs() {
        return hsfRequest.getMethodArgs();
    }

    public void setMethodArgs(Object[] methodArgs) {
        hsfRequest.setMethodArgs(methodArgs);
    }

    public Map<String, Object> getRequestProps() {
        return hsfRequest.getRequestProps();
    }
}
