// Stand-in for the host framework's client side context of a call.
package com.taobao.hsf.invocation;

import com.taobao.hsf.model.MethodModel;

public class ClientInvocationContext {

    private MethodModel methodModel;

    public MethodModel getMethodModel() {
        return methodModel;
    }

    public void setMethodModel(MethodModel methodModel) {
        this.methodModel = methodModel;
    }
}
