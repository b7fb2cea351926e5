/*
 * Restores Dubbo `RpcContext` attachments on the provider thread from the "rc" request property
 * set by `DubboRPCContextClientFilter`. The thread is marked as provider side for the duration of
 * the downstream handler call.
 */
package com.taobao.hsf2dubbo.context;

import com.alibaba.dubbo.rpc.RpcContext;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.filter.ServerFilter;
import com.taobao.hsf.util.concurrent.ListenableFuture;

import java.util.Map;

/**
 * The server half of the bridge. Attachments are visible to the service code only while
 * `nextHandler.invoke` runs on this thread.
 */
public class DubboRPCContextServerFilter implements ServerFilter {

    @Override
    public ListenableFuture<RPCResult> invoke(InvocationHandler nextHandler, Invocation invocation) throws Throwable {
        try {
            Map<String, Object> properties = invocation.getRequestProps();
            // Without the "rc" property the context is left untouched, so neither the attachments
            // nor the provider-side flag are set for plain HSF callers.
            if (properties.get(DubboRPCContextClientFilter.RPC_CONTEXT) != null) {
                // The cast relies on the client filter having stored the `Map<String, String>`
                // returned by `RpcContext.getAttachments()`.
                RpcContext.getContext().setAttachments((Map<String, String>) properties.get(DubboRPCContextClientFilter.RPC_CONTEXT));
                RpcContext.getContext().setProviderSide(true);
            }
            return nextHandler.invoke(invocation);
        } finally {
            // Only the attachments are cleared, not the whole context, so the next request handled
            // on this thread starts without the previous caller's attachments.
            RpcContext.getContext().clearAttachments();
        }

    }

    @Override
    public void onResponse(Invocation invocation, RPCResult result) {
    }
}
