/*
 * Client-side invocation interceptor that picks the call style from the invocation's invoke type,
 * compared without regard to case. SYNC goes straight to the delegate. FUTURE also maps the
 * delegate's future to an HSFResponse-valued one and, for services in DUBBO config style, puts it
 * into Dubbo's RpcContext. CALLBACK goes through callbackInvoke, which hooks a
 * DubboCallBackListener onto the future when a DubboResponseCallback can be found. The listener
 * restores the CallbackInvocationContext captured on the calling thread around the user callback,
 * then clears it. Any other invoke type raises an HSFException.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.rpc.RpcContext;
import com.taobao.hsf.EnumConfigStyle;
import com.taobao.hsf.annotation.Order;
import com.taobao.hsf.annotation.Tag;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.exception.HSFException;
import com.taobao.hsf.invocation.AbstractInvocationHandlerInterceptor;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.remoting.client.SendCallBackListener;
import com.taobao.hsf.remoting.service.DefaultBizRPCCallback;
import com.taobao.hsf.tbremoting.invoke.CallbackInvocationContext;
import com.taobao.hsf.threadpool.ThreadPoolService;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.hsf.util.concurrent.Func1;
import com.taobao.hsf.util.concurrent.Futures;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.hsf.util.concurrent.UserThreadPreferedExecutor;
import com.taobao.hsf.util.concurrent.UserThreadPreferedListenableFuture;
import com.taobao.hsf2dubbo.rpc.DubboResponseCallback;
import com.taobao.hsf2dubbo.rpc.DubboWrapperFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

@Tag("client")
@Order(40)
public class DubboAsyncInvocationHandler extends AbstractInvocationHandlerInterceptor {

    /**
     * Value matched case-insensitively against the invoke type to choose the callback path.
     */
    public static final String INVOKE_REMOTE_CALLBACK = "CALLBACK";
    /**
     * Stateless mapping function, so one shared instance serves every FUTURE call.
     */
    private static final LegacyFutureBridgeFunc LEGACY_FUTURE_BRIDGE_FUNC = new LegacyFutureBridgeFunc();
    /**
     * Taken from the service container at construction; its callbackExecutor is passed to
     * callbackInvoke and ends up in the listener.
     */
    private ThreadPoolService threadPoolService = HSFServiceContainer.getInstance(ThreadPoolService.class);

    @Override
    public ListenableFuture<RPCResult> invoke(Invocation invocation) throws Throwable {

        // The comparisons below ignore case, so both "sync" and "Sync" pick the first branch.
        String invokeType = invocation.getInvokeType();

        ListenableFuture<RPCResult> rpcFuture;
        if (invokeType.equalsIgnoreCase("SYNC")) {
            rpcFuture = delegate.invoke(invocation);
        } else if (invokeType.equalsIgnoreCase("FUTURE")) {
            rpcFuture = delegate.invoke(invocation);
            // The delegate has already sent the request; futureInvoke leaves the returned future
            // unchanged and only publishes a mapped view for Dubbo-style callers.
            futureInvoke(invocation, rpcFuture);
        } else if (invokeType.equalsIgnoreCase(INVOKE_REMOTE_CALLBACK)) {
            rpcFuture = callbackInvoke(invocation, delegate, threadPoolService.callbackExecutor());
        }
        else {
            // Reached for every invoke type other than the three handled above.
            throw new HSFException("没有可用的调用HSF服务的实现，所需的调用HSF服务的方式为：TBRemoting的" + invokeType + "方式");
        }

        return rpcFuture;
    }



    /**
     * Sends the request through rpcClient and returns its future. A listener is attached only
     * under the DUBBO config style. A Throwable thrown here, including one from rpcClient.invoke,
     * is rethrown as an HSFException with an empty message and the original as cause.
     */
    public static ListenableFuture<RPCResult> callbackInvoke(final Invocation invocation, final InvocationHandler rpcClient,
                                                             Executor executor) throws HSFException {
        ServiceMetadata metadata = invocation.getClientInvocationContext().getMethodModel().getMetadata();
        String methodName = invocation.getClientInvocationContext().getMethodModel().getMethodName(invocation.getHsfRequest());
        // Per-method async-call settings, looked up by the method name resolved from the request.
        ServiceMetadata.AsyncallMethod funcDesc = metadata.getAsyncallMethod(methodName);

        try {
            ListenableFuture<RPCResult> future = rpcClient.invoke(invocation);
            SendCallBackListener listener = null;

            // Only a DubboResponseCallback configured on the method, or on the service where the
            // method has none, gets a listener. Otherwise the future is returned with no callback attached.
            if (metadata.getConfigStyle() == EnumConfigStyle.DUBBO && (funcDesc.getCallbackInstance() instanceof DubboResponseCallback
                    || funcDesc.getCallbackInstance() == null && metadata.getCallbackInvoker() instanceof DubboResponseCallback)) {
                //提供DubboCallBack的支持
                DubboResponseCallback bizCallback = (DubboResponseCallback) funcDesc.getCallbackInstance();
                // The method has no callback of its own, so the service-level callbackInvoker is
                // used; the instanceof check repeats the outer condition's second branch before
                // the cast.
                if (bizCallback == null) {
                    Object callbackInvoker = metadata.getCallbackInvoker();
                    if (callbackInvoker instanceof DubboResponseCallback) {
                        bizCallback = (DubboResponseCallback) callbackInvoker;
                    }
                }
                HSFRequest request = invocation.getHsfRequest();
                // The callback context is read now, on the calling thread, so the listener can set
                // it again on whatever thread later delivers the response.
                listener = new DubboCallBackListener(bizCallback, CallbackInvocationContext.getContext(), request , executor);
                future.addListener(new DefaultBizRPCCallback(invocation, future, listener));
            }
            return future;
        } catch (Throwable e) {
            // The message is empty; the wrapped cause carries the detail.
            throw new HSFException("", e);
        }
    }


    /**
     * Used only for FUTURE calls. RpcContext.getContext() is per thread in Dubbo, so the caller
     * has to read the future on the same thread straight after the call. A failure here surfaces
     * as a RuntimeException wrapping an HSFException.
     */
    private  void futureInvoke(Invocation invocation, ListenableFuture<RPCResult> future) {
        try {
            ServiceMetadata metadata = invocation.getClientInvocationContext().getMethodModel().getMetadata();
            // Consumers of the mapped future see an HSFResponse instead of the RPCResult produced
            // by the delegate.
            Object mappedFuture = Futures.map(future,LEGACY_FUTURE_BRIDGE_FUNC);

            if (metadata.getConfigStyle() == EnumConfigStyle.DUBBO) {
                // With a UserThreadPreferedExecutor set on the invocation, the mapped future is
                // wrapped together with that executor before being published.
                if(invocation.getExecutor() !=null && invocation.getExecutor() instanceof UserThreadPreferedExecutor){
                   mappedFuture = new UserThreadPreferedListenableFuture((UserThreadPreferedExecutor) invocation.getExecutor(),
                           (ListenableFuture) mappedFuture);
                }
                RpcContext.getContext().setFuture(new DubboWrapperFuture((Future) mappedFuture));
            }
        } catch (Throwable e) {
            throw new RuntimeException(new HSFException("error on submit request on future invoke:", e));
        }
    }

    /**
     * Mapping used by futureInvoke: it keeps only the HSFResponse held in each RPCResult.
     */
    private static class LegacyFutureBridgeFunc implements Func1<RPCResult, Object> {
        @Override
        public Object call(RPCResult rpcResult) {
            return rpcResult.getHsfResponse();
        }
    }


    /**
     * Bridges an HSF send listener to a DubboResponseCallback, dispatching each response to one of
     * its three callbacks.
     */
    public static final class DubboCallBackListener implements SendCallBackListener {

        private final Object bizObject;
        private final HSFRequest request;
        private final DubboResponseCallback hsfCallback;
        private final Executor executor;

        public DubboCallBackListener(DubboResponseCallback callback, Object context, HSFRequest request , Executor executor) {
            // The CallbackInvocationContext value captured when the request was sent.
            this.bizObject = context;
            this.request = request;
            this.hsfCallback = callback;
            this.executor = executor;
        }

        public void onResponse(HSFResponse hsfResp) {
            Object appResp = hsfResp.getAppResponse();

            // The context is set only for the duration of the callback and is reset to null in
            // finally, even if the callback throws, so later work on this thread doesn't see it.
            CallbackInvocationContext.setContext(bizObject);
            try {
                // Order matters: a transport-level error goes to onHSFException even when the app
                // response is a Throwable; only a non-error response carrying a Throwable reaches
                // onAppException, and anything else, null included, goes to onAppResponse.
                if (hsfResp.isError()) {
                    // 调用出错了，进行onException回调

                    hsfCallback.onHSFException(request, new HSFException(hsfResp.getErrorMsg()));
                } else if (appResp instanceof Throwable) {
                    // 业务出异常了，进行onException回调

                    hsfCallback.onAppException(request, (Throwable) appResp);
                } else {
                    // 调用成功,进行onResponse回调
                    hsfCallback.onAppResponse(request, appResp);
                }
            } finally {
                CallbackInvocationContext.setContext(null);
            }
        }

        /**
         * Returns the executor given at construction; onResponse itself does not use it.
         */
        public Executor getExecutor() {
            return executor;
        }

    }
}
