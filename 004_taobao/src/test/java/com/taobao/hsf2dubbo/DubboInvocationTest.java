/*
 * Tests the parts that let HSF run Dubbo-style services; each part is looked up through
 * HSFServiceContainer. An invocation interceptor wraps the HSF handler and handles the SYNC,
 * future and CALLBACK invoke types, delivering a future through RpcContext or answering a callback
 * on another thread. A filter interceptor runs the Dubbo filters named in the metadata, in their
 * listed order, before the next handler. Client and server filters carry RpcContext attachments
 * across to a provider thread. The static ORDER buffer is shared by the filters and the next
 * handler, so each check clears it first.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.taobao.hsf.EnumConfigStyle;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.exception.HSFException;
import com.taobao.hsf.invocation.*;
import com.taobao.hsf.invocation.filter.ClientFilter;
import com.taobao.hsf.invocation.filter.ServerFilter;
import com.taobao.hsf.model.MethodModel;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.tbremoting.invoke.CallbackInvocationContext;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.hsf.util.concurrent.UserThreadPreferedExecutor;
import com.taobao.hsf2dubbo.rpc.DubboResponseCallback;
import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.*;

import static org.junit.Assert.*;

public class DubboInvocationTest {

    public interface Echo {
        Object echo(Object x);
    }

    // Throws a RuntimeException argument, else echoes it.
    private static final Echo TARGET = new Echo() {
        public Object echo(Object x) {
            if (x instanceof RuntimeException) {
                throw (RuntimeException) x;
            }
            return "echo:" + x;
        }
    };

    /**
     * Appended to by FilterA, FilterB and the next handler, so their call order can be read back
     * as one string.
     */
    private static final StringBuilder ORDER = new StringBuilder();

    public static class FilterA implements Filter {
        public Result invoke(Invoker<?> invoker, com.alibaba.dubbo.rpc.Invocation inv) {
            ORDER.append("a");
            // A "boom" argument makes the filter throw an RpcException that wraps an
            // IllegalStateException; the test expects to catch the inner exception.
            if ("boom".equals(inv.getArguments()[0])) {
                throw new RpcException("wrapped", new IllegalStateException("boom"));
            }
            // Changes the argument in place, so "x" reaches the next handler as "x+a", and puts
            // "by"="a" into the attachments that the next handler reads from RpcContext.
            inv.getArguments()[0] = inv.getArguments()[0] + "+a";
            inv.getAttachments().put("by", "a");
            return invoker.invoke(inv);
        }
    }

    public static class FilterB implements Filter {
        public Result invoke(Invoker<?> invoker, com.alibaba.dubbo.rpc.Invocation inv) {
            ORDER.append("b");
            return invoker.invoke(inv);
        }
    }

    /**
     * The HSF handler that calls the target; the interceptors under test wrap it.
     */
    private final InvocationHandler hsf = HSFServiceContainer.getInstance(InvocationHandler.class, "HSF");

    private static ServiceMetadata metadata(Object target) {
        ServiceMetadata md = new ServiceMetadata();
        md.setInterfaceName(Echo.class.getName());
        // The Dubbo config style, with the target object called directly by the HSF handler.
        md.setConfigStyle(EnumConfigStyle.DUBBO);
        md.setTarget(target);
        return md;
    }

    /**
     * Builds an invocation of echo with one argument and the given invoke type name.
     */
    private static Invocation call(ServiceMetadata md, String type, Object arg) throws Exception {
        ClientInvocationContext context = new ClientInvocationContext();
        context.setMethodModel(new MethodModel(md, Echo.class.getMethod("echo", Object.class)));
        Invocation inv = new Invocation();
        inv.setClientInvocationContext(context);
        inv.setInvokeType(type);
        inv.setMethodArgs(new Object[]{arg});
        return inv;
    }

    // each part as the host finds it, through META-INF/services
    private final InvocationHandlerInterceptor handler = HSFServiceContainer.getInstance(InvocationHandlerInterceptor.class);

    {
        // An instance initializer, so every test instance has the interceptor wired to the HSF
        // handler before its test runs.
        handler.setInvocationHandler(hsf);
    }

    @Test
    public void asyncHandlerSyncFutureAndUnknownType() throws Throwable {
        ServiceMetadata md = metadata(TARGET);
        // SYNC: the returned future's result carries the target's return value.
        assertEquals("echo:x", handler.invoke(call(md, "SYNC", "x")).get().getAppResponse());

        // FUTURE: get runs the user thread's queued task
        UserThreadPreferedExecutor userThread = new UserThreadPreferedExecutor();
        // A one-element array, so the anonymous Runnable can set a flag the test can read.
        final boolean[] ran = new boolean[1];
        userThread.execute(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        // The future is not returned by invoke; the caller takes it from RpcContext.
        Invocation inv = call(md, "future", "y");
        inv.setExecutor(userThread);
        handler.invoke(inv);
        assertEquals("echo:y", RpcContext.getContext().getFuture().get());
        assertTrue(ran[0]);

        try {
            // ONEWAY is refused with an HSFException.
            handler.invoke(call(md, "ONEWAY", "z"));
            fail();
        } catch (HSFException expected) {
        }
    }

    @Test
    public void callbackAnswersOnCallbackThreadWithCallersContext() throws Throwable {
        final Thread caller = Thread.currentThread();
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        DubboResponseCallback callback = new DubboResponseCallback() {
            public void onAppResponse(HSFRequest r, Object v) {
                seen.add(v + where());
            }

            public void onAppException(HSFRequest r, Throwable t) {
                seen.add(t.getMessage() + where());
            }

            public void onHSFException(HSFRequest r, HSFException e) {
                seen.add("hsf" + where());
            }

            private String where() {
                // Adds the callback context value and whether this is a thread other than the
                // caller's, e.g. " ctxtrue".
                return " " + CallbackInvocationContext.getContext() + (Thread.currentThread() != caller);
            }
        };
        ServiceMetadata md = metadata(TARGET);
        md.addAsyncallMethod("echo", callback);
        // Set on the caller's thread; every callback below must see "ctx" on its own thread.
        CallbackInvocationContext.setContext("ctx");
        handler.invoke(call(md, "CALLBACK", "x"));
        assertEquals("echo:x ctxtrue", seen.poll(5, TimeUnit.SECONDS));
        // The target throws the argument, so onAppException gets "bad".
        handler.invoke(call(md, "CALLBACK", new IllegalStateException("bad")));
        assertEquals("bad ctxtrue", seen.poll(5, TimeUnit.SECONDS));
        // With no target the call cannot be made, so onHSFException is called.
        md.setTarget(null);
        handler.invoke(call(md, "CALLBACK", "x"));
        assertEquals("hsf ctxtrue", seen.poll(5, TimeUnit.SECONDS));
        // the service's callback where the method has none
        md = metadata(TARGET);
        md.addAsyncallMethod("echo", null);
        md.setCallbackInvoker(callback);
        handler.invoke(call(md, "CALLBACK", "y"));
        assertEquals("echo:y ctxtrue", seen.poll(5, TimeUnit.SECONDS));

        // Cleared so the context does not linger on this thread for later tests.
        CallbackInvocationContext.setContext(null);
    }

    private DubboFilterSyncInvocationHandlerInterceptor interceptor(ServiceMetadata md, SyncInvocationHandler next) {
        // Cast because the test expects the container to supply this implementation for the
        // interface.
        DubboFilterSyncInvocationHandlerInterceptor interceptor = (DubboFilterSyncInvocationHandlerInterceptor)
                HSFServiceContainer.getInstance(SyncInvocationHandlerInterceptor.class);
        // The metadata is set before start; after changing the filter setting, the test builds a
        // new interceptor.
        interceptor.setServiceMetadata(md);
        interceptor.start();
        interceptor.setSyncInvocationHandler(next);
        return interceptor;
    }

    // Records what it gets; fails on "fail".
    private final SyncInvocationHandler next = new SyncInvocationHandler() {
        public RPCResult invoke(Invocation inv) throws Throwable {
            Object arg = inv.getMethodArgs()[0];
            ORDER.append("n " + arg + " " + RpcContext.getContext().getAttachments().get("by"));
            // FilterA has already appended "+a", so a "fail" argument arrives as "fail+a".
            if ("fail+a".equals(arg)) {
                throw new IOException("fail");
            }
            // Otherwise the call goes on to the real HSF handler, and the test waits for its
            // result.
            return hsf.invoke(inv).get();
        }
    };

    @Test
    public void filterInterceptorRunsFiltersThenNext() throws Throwable {
        ServiceMetadata md = metadata(TARGET);
        // no filter setting: straight to the next handler
        ORDER.setLength(0);
        interceptor(md, next).invoke(call(md, "SYNC", "x"));
        // "n x null": no filter ran, so the argument is unchanged and there is no "by" attachment.
        assertEquals("n x null", ORDER.toString());

        md.setFilter("a,b");
        DubboFilterSyncInvocationHandlerInterceptor interceptor = interceptor(md, next);
        ORDER.setLength(0);
        assertEquals("echo:x+a", interceptor.invoke(call(md, "SYNC", "x")).getAppResponse());
        // "abn x+a a": FilterA, then FilterB, then the next handler with the argument FilterA
        // changed and its "by" attachment.
        assertEquals("abn x+a a", ORDER.toString());

        // the call's exception as it is; a filter's RpcException unwrapped
        try {
            // The IOException thrown by the next handler reaches the caller unchanged.
            interceptor.invoke(call(md, "SYNC", "fail"));
            fail();
        } catch (IOException expected) {
        }
        try {
            interceptor.invoke(call(md, "SYNC", "boom"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
        // Removes the context left with FilterA's attachment, so later tests on this thread start
        // empty.
        RpcContext.removeContext();
    }

    @Test
    public void contextFiltersCarryAttachmentsToProviderThread() throws Throwable {
        // One thread, so the second call runs on the same provider thread as the first, which is
        // what lets the check for leftover attachments mean something.
        final ExecutorService provider = Executors.newSingleThreadExecutor();
        final ServerFilter server = HSFServiceContainer.getInstance(ServerFilter.class);
        ClientFilter client = HSFServiceContainer.getInstance(ClientFilter.class);
        final String[] seen = new String[1];
        ServiceMetadata md = metadata(new Echo() {
            public Object echo(Object x) {
                RpcContext context = RpcContext.getContext();
                // Records the attachments the provider sees and whether the context is marked as
                // provider side.
                seen[0] = context.getAttachments() + " " + context.isProviderSide();
                return x;
            }
        });
        // the host hands the call to a provider thread
        InvocationHandler transport = new InvocationHandler() {
            public ListenableFuture<RPCResult> invoke(final Invocation inv) throws Exception {
                return provider.submit(new Callable<ListenableFuture<RPCResult>>() {
                    public ListenableFuture<RPCResult> call() {
                        try {
                            return server.invoke(hsf, inv);
                        } catch (Throwable t) {
                            return null;
                        }
                    }
                }).get();
            }
        };
        // Put on the caller's context before the client filter runs.
        RpcContext.getContext().getAttachments().put("k", "v");
        client.invoke(transport, call(md, "SYNC", "x"));
        assertEquals("{k=v} true", seen[0]);
        // The client filter leaves the caller's attachments empty after the call.
        assertTrue(RpcContext.getContext().getAttachments().isEmpty());
        // none left on the provider thread
        client.invoke(transport, call(md, "SYNC", "x"));
        // The second call carries no attachments, so the provider sees an empty map instead of the
        // first call's {k=v}.
        assertTrue(seen[0].startsWith("{} "));
        provider.shutdown();
    }
}
