// Stand-in for Dubbo's RpcContext: one per thread.
package com.alibaba.dubbo.rpc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class RpcContext {

    private static final ThreadLocal<RpcContext> LOCAL = new ThreadLocal<RpcContext>() {
        @Override
        protected RpcContext initialValue() {
            return new RpcContext();
        }
    };

    private Map<String, String> attachments = new HashMap<String, String>();
    private boolean providerSide;
    private Future<?> future;

    public static RpcContext getContext() {
        return LOCAL.get();
    }

    public static void removeContext() {
        LOCAL.remove();
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    /**
     * The map is replaced here, so a map taken earlier from getAttachments misses later changes.
     * Dubbo clears its one map and copies into it.
     */
    public void setAttachments(Map<String, String> map) {
        // a copy: the caller's map may be this one
        attachments = map == null ? new HashMap<String, String>() : new HashMap<String, String>(map);
    }

    public void clearAttachments() {
        attachments.clear();
    }

    public boolean isProviderSide() {
        return providerSide;
    }

    public void setProviderSide(boolean providerSide) {
        this.providerSide = providerSide;
    }

    @SuppressWarnings("unchecked")
    public <T> Future<T> getFuture() {
        return (Future<T>) future;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }
}
