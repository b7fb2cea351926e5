// Stand-in for the host framework's remote call: calls the target of the service in this JVM.
package com.taobao.hsf.invocation;

import com.taobao.hsf.annotation.Name;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.model.MethodModel;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.hsf.util.concurrent.SettableListenableFuture;

import java.lang.reflect.InvocationTargetException;

@Name("HSF")
public class HSFInvocationHandler implements InvocationHandler {

    public ListenableFuture<RPCResult> invoke(Invocation invocation) throws Throwable {
        MethodModel model = invocation.getClientInvocationContext().getMethodModel();
        Object target = model.getMetadata().getTarget();
        HSFResponse response = new HSFResponse();
        if (target == null) {
            response.setErrorMsg("no provider for " + model.getMetadata().getUniqueName());
        } else {
            try {
                response.setAppResponse(model.getMethod().invoke(target, invocation.getMethodArgs()));
            } catch (InvocationTargetException e) {
                // What the target throws is the app response.
                response.setAppResponse(e.getCause());
            }
        }
        RPCResult result = new RPCResult();
        result.setHsfResponse(response);
        // The future is already done when it is returned, whereas the host framework's future of a
        // remote call completes only when the provider's response arrives.
        SettableListenableFuture<RPCResult> future = new SettableListenableFuture<RPCResult>();
        future.set(result);
        return future;
    }
}
