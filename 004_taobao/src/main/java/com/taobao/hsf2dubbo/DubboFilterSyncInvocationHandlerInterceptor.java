/*
 * Client interceptor that runs Dubbo Filter extensions around the synchronous HSF call. start()
 * loads the filters named by the service's filter setting, so setServiceMetadata has to be called
 * first, and setSyncInvocationHandler must be set before invoke. invoke() builds an
 * ExtendRpcInvocation from the method and arguments, passes it through a chain of filters, and at
 * the end of the chain an Invoker copies attachments into RpcContext, writes arguments back and
 * calls the next handler. The Dubbo Result is converted back to an RPCResult, and a stored
 * exception is rethrown.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.taobao.hsf.LifeCycle;
import com.taobao.hsf.ServiceMetadataAware;
import com.taobao.hsf.annotation.Order;
import com.taobao.hsf.annotation.Tag;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.SyncInvocationHandler;
import com.taobao.hsf.invocation.SyncInvocationHandlerInterceptor;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.remoting.adaptor.dubbo.ExtendRpcInvocation;
import com.taobao.middleware.logger.Logger;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@Tag("client")
@Order(10)
public class DubboFilterSyncInvocationHandlerInterceptor implements SyncInvocationHandlerInterceptor, ServiceMetadataAware, LifeCycle {

    private static final Logger LOGGER = LoggerInit.LOGGER;
    /**
     * Injected through setServiceMetadata; start, getUrl and getInterface all read it.
     */
    private ServiceMetadata serviceMetadata;

    private SyncInvocationHandler next;
    /**
     * Stays null unless start finds at least one filter; null makes invoke a plain pass-through.
     */
    private List<Filter> filters;

    @Override
    public void setSyncInvocationHandler(SyncInvocationHandler syncInvocationHandler) {
        this.next = syncInvocationHandler;
    }

    @Override
    public RPCResult invoke(final Invocation hsfInvocation) throws Throwable {

        // Without filters or without a reflective Method, the Dubbo path is skipped entirely.
        if (filters == null || hsfInvocation.getClientInvocationContext().getMethodModel().getMethod() == null) {
            return next.invoke(hsfInvocation);
        }

        Method method = hsfInvocation.getClientInvocationContext().getMethodModel().getMethod();
        Object[] args = hsfInvocation.getMethodArgs();

        //dubbo 过滤器，发出Invocation
        com.alibaba.dubbo.rpc.Invocation dubboInvocation = new ExtendRpcInvocation(method,args);

        //最后再过滤器链发起远端调用, 需要自己实现
        Invoker<?> trueRpcInvoke = new Invoker() {

            @Override
            public URL getUrl() {
                // Uses the same reference.filter parameter that start used, so filters that read
                // the URL see the service's filter setting.
                return URL.valueOf("127.0.0.1?reference.filter="+serviceMetadata.getFilter());
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public void destroy() {
            }

            @Override
            public Class<?> getInterface() {
                return serviceMetadata.getIfClazz();
            }

            @Override
            public Result invoke(com.alibaba.dubbo.rpc.Invocation dubboInvocation) throws RpcException {
                try {
                    // Attachments that the filters put on the Dubbo invocation are copied into the
                    // current thread's RpcContext before the HSF call.
                    RpcContext.getContext().getAttachments().putAll(dubboInvocation.getAttachments());
                    // Filters can replace the arguments, so they are written back into the HSF
                    // invocation before it is sent.
                    hsfInvocation.setMethodArgs(dubboInvocation.getArguments());
                    RPCResult rpcResult = next.invoke(hsfInvocation);

                    // Only the app response is kept; a failure in next is caught below and
                    // returned as an RpcResult holding the exception, so filters see it in the
                    // Result rather than as a thrown error.
                    return new RpcResult(rpcResult.getAppResponse());
                } catch (Throwable e) {
                    return new RpcResult(e);
                }
            }
        };


        Result result;

        try {
            // The chain is rebuilt on each call from the filter list loaded in start.
            Invoker<?> invokerChain = buildInvokerChain(trueRpcInvoke, this.filters);
            result = invokerChain.invoke(dubboInvocation);
        } catch (RpcException t) {
            //自定义过滤器抛出的RpcException，解包后抛出原始异常
            throw t.getCause() != null ? t.getCause() : t;
        }

        // Raises the exception produced by the innermost call or placed in the Result by a filter.
        if (result.hasException()) {
            throw result.getException();
        }

        // A new HSFResponse holds only the final value; other fields of the RPCResult returned by
        // next are not carried over.
        HSFResponse hsfResponse = new HSFResponse();
        hsfResponse.setAppResponse(result.getValue());

        RPCResult rpcResult = new RPCResult();
        rpcResult.setHsfResponse(hsfResponse);
        return rpcResult;

    }

    @Override
    public void start() {
        // A blank filter setting leaves filters null, so every invoke passes straight through.
        if (StringUtils.isNotBlank(this.serviceMetadata.getFilter())) {
            LOGGER.info("[Filter Enable:]" + this.serviceMetadata + "###" + this.serviceMetadata.getFilter());
            URL url = URL.valueOf("127.0.0.1?reference.filter="+this.serviceMetadata.getFilter());
            String key = "reference.filter";
            String group = "ONLYTHEONE";
            // Asks Dubbo's ExtensionLoader for the Filter extensions that the reference.filter
            // value in this URL activates under the given group.
            List<Filter> filters = ExtensionLoader.getExtensionLoader(Filter.class).getActivateExtension(url, key,group);
            LOGGER.info("[Filter Loaded:]###" +filters);
            // An empty result also leaves filters null.
            if (filters.size() > 0) {
                this.filters = filters;
            }
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void setServiceMetadata(ServiceMetadata serviceMetadata) {
        this.serviceMetadata = serviceMetadata;
    }

    /**
     * Wraps the invoker from the last filter to the first, so filters.get(0) runs first. For [A,
     * B], B wraps the invoker and A wraps B, and a call runs A, then B, then the invoker. Every
     * wrapper returns the innermost invoker's interface, URL, availability and toString, and
     * destroy is delegated to it.
     */
    private <T> Invoker<T> buildInvokerChain(final Invoker<T> invoker, List<Filter> filters) {
        Invoker<T> last = invoker;
        if (filters.size() > 0) {
            for (int i = filters.size() - 1; i >= 0; i--) {
                final Filter filter = filters.get(i);
                // Copied into a final local on each pass so every wrapper keeps the invoker that
                // was current when it was made.
                final Invoker<T> next = last;
                last = new Invoker<T>() {

                    @Override
                    public Class<T> getInterface() {
                        return invoker.getInterface();
                    }

                    @Override
                    public URL getUrl() {
                        return invoker.getUrl();
                    }

                    @Override
                    public boolean isAvailable() {
                        return invoker.isAvailable();
                    }

                    @Override
                    public Result invoke(com.alibaba.dubbo.rpc.Invocation invocation) throws RpcException {
                        return filter.invoke(next, invocation);
                    }

                    @Override
                    public void destroy() {
                        invoker.destroy();
                    }

                    @Override
                    public String toString() {
                        return invoker.toString();
                    }

                };
            }
        }
        return last;
    }


}
