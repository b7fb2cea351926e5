/*
 * Carries Dubbo `RpcContext` attachments from the calling thread into an outgoing HSF request,
 * under the request property key "rc". The matching server filter reads that key back.
 */
package com.taobao.hsf2dubbo.context;

import com.alibaba.dubbo.rpc.RpcContext;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.filter.ClientFilter;
import com.taobao.hsf.util.concurrent.ListenableFuture;

/**
 * The client half of the bridge. It must run on the thread that filled `RpcContext`, because the
 * context is read and then removed from that same thread.
 */
public class DubboRPCContextClientFilter implements ClientFilter {

    public static final String RPC_CONTEXT = "rc";

    @Override
    public ListenableFuture<RPCResult> invoke(InvocationHandler nextHandler, Invocation invocation) throws Throwable {
        try {
            RpcContext rpcContext = RpcContext.getContext();
            // Attachments are copied only when some exist, so an empty map never reaches the
            // request properties and the server side sees no "rc" key.
            if (rpcContext.getAttachments() != null && !rpcContext.getAttachments().isEmpty()) {
                invocation.getHsfRequest().setRequestProps(RPC_CONTEXT, RpcContext.getContext().getAttachments());
            }
            return nextHandler.invoke(invocation);
        } finally {
            // Runs whether the call succeeds or throws, so attachments set for this call do not
            // leak into a later call made on the same thread.
            RpcContext.removeContext();
        }
    }

    public void onResponse(Invocation invocation, RPCResult result) {
    }
}
