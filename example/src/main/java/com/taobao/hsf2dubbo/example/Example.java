/*
 * Runs the host side of the bridge in one process. It starts ZooKeeper on a free loopback port,
 * exports the demo service over Dubbo's HTTP protocol and calls it with a hand-built Hessian 2
 * POST, then reads a config from a folder and sees it change. After that it exports with DUBBO,
 * registers and subscribes, and calls the service as SYNC, FUTURE and CALLBACK through the client
 * and server filter chains. Every listener and callback pushes into RESULTS, and next() takes
 * items in arrival order. The steps therefore have to run in this sequence, because an item left
 * over from one step would be read by the next step's next().
 */
package com.taobao.hsf2dubbo.example;

import com.alibaba.com.caucho.hessian.io.Hessian2Input;
import com.alibaba.com.caucho.hessian.io.Hessian2Output;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.serialize.support.hessian.Hessian2SerializerFactory;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.dubbo.internal.DubboRequest;
import com.alibaba.dubbo.rpc.dubbo.internal.DubboResponse;
import com.alibaba.dubbo.rpc.http.HttpProtocol;
import com.taobao.hsf.EnumConfigStyle;
import com.taobao.hsf.LifeCycle;
import com.taobao.hsf.ServiceMetadataAware;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.exception.HSFException;
import com.taobao.hsf.governance.GovernanceListener;
import com.taobao.hsf.governance.GovernanceService;
import com.taobao.hsf.invocation.ClientInvocationContext;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.InvocationHandlerInterceptor;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.SyncInvocationHandler;
import com.taobao.hsf.invocation.SyncInvocationHandlerInterceptor;
import com.taobao.hsf.invocation.filter.ClientFilter;
import com.taobao.hsf.invocation.filter.ServerFilter;
import com.taobao.hsf.model.MethodModel;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.registry.RawAddressListener;
import com.taobao.hsf.registry.Registry;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.hsf2dubbo.registry.integration.DubboRegistry;
import com.taobao.hsf2dubbo.rpc.DubboResponseCallback;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part: a registry, an HTTP export, a config, a DUBBO export, its registration and
 * discovery, and calls through the client chain. Prints one line a result.
 */
public class Example {

    public interface DemoService {
        String sayHello(String name);
    }

    public static class DemoServiceImpl implements DemoService {
        public String sayHello(String name) {
            // RpcContext is per thread, so the attachments are printed only when the call runs on
            // the provider side.
            if (RpcContext.getContext().isProviderSide()) {
                System.out.println("provider saw attachments: " + RpcContext.getContext().getAttachments());
            }
            return "hello " + name;
        }
    }

    // A Dubbo filter, named "demo" in META-INF/dubbo: adds an attachment.
    public static class DemoFilter implements Filter {
        public Result invoke(Invoker<?> invoker, com.alibaba.dubbo.rpc.Invocation invocation) throws RpcException {
            // Puts filter=demo into the invocation's attachments before handing on, so the
            // provider side can print it with the others.
            invocation.getAttachments().put("filter", "demo");
            return invoker.invoke(invocation);
        }
    }

    /**
     * One unbounded queue shared by all steps. It holds config texts, address lists, responses or
     * throwables, and next() is its only reader.
     */
    private static final BlockingQueue<Object> RESULTS = new LinkedBlockingQueue<Object>();

    public static void main(String[] args) throws Throwable {
        File tmp = Files.createTempDirectory("example").toFile();

        // the registry: ZooKeeper in this process
        File zkDir = new File(tmp, "zk");
        // Port 0 picks a free port; 60 caps connections per client host.
        ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        // zkDir is used as both snapshot and log folder.
        zk.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
        String registryAddress = "zookeeper://127.0.0.1:" + zk.getLocalPort();
        System.out.println("registry: " + registryAddress);

        httpCall();
        config(tmp);

        // export with protocol DUBBO, register, subscribe a consumer
        System.setProperty("hsf.server.ip", "127.0.0.1");
        System.setProperty("hsf.server.port", "0");
        // Switched off so the registry uses the address given to setRegistryAddress below instead
        // of configured registry lists.
        System.setProperty(DubboRegistry.USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, "false");
        Protocol protocol = HSFServiceContainer.getInstance(Protocol.class, "DUBBO");
        ServiceMetadata provider = metadata(true);
        // hsf.server.ip and hsf.server.port, set above, must be in place before this export.
        List<ServiceURL> urls = protocol.export(provider, null);
        for (ServiceURL url : urls) {
            System.out.println("exported: " + url.getUrl());
        }
        DubboRegistry registry = (DubboRegistry) HSFServiceContainer.getInstance(Registry.class);
        registry.setRegistryAddress(registryAddress);
        registry.register(provider, urls);
        ServiceMetadata consumer = metadata(false);
        // Every address change is queued. The first one is printed just below, so it has to be the
        // next item in RESULTS after the config step.
        registry.subscribe(protocol, consumer, new RawAddressListener() {
            public void onAddressChanged(List<String> rawAddresses) {
                RESULTS.add(rawAddresses);
            }
        });
        System.out.println("consumer addresses: " + next());

        calls(consumer);

        zk.shutdown();
        // exit ends the process even though server threads started by the DUBBO export may still
        // be running.
        System.exit(0);
    }

    // Exports the demo service over HTTP and calls it with a Hessian 2 POST.
    private static void httpCall() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        // Binding to 0 shows a free port; the socket is closed so the HTTP export can bind that
        // port itself.
        free.close();
        String address = "http://127.0.0.1:" + port + "/" + DemoService.class.getName();
        // The path is the interface name, and serialization=hessian2 matches the Hessian 2 body
        // written below.
        HttpProtocol.getInstance().export(URL.valueOf(address + "?serialization=hessian2"), DemoService.class, new DemoServiceImpl());
        System.out.println("http exported: " + address);

        HttpURLConnection conn = (HttpURLConnection) new java.net.URL(address).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        Hessian2Output out = new Hessian2Output(conn.getOutputStream());
        out.setSerializerFactory(Hessian2SerializerFactory.SERIALIZER_FACTORY);
        // The body is a DubboRequest header for sayHello, version 1.0.0, followed by the single
        // argument, both written with the same serializer factory the reader uses.
        out.writeObject(new DubboRequest(DemoService.class.getName(), "1.0.0",
                DemoService.class.getMethod("sayHello", String.class), null));
        out.writeObject("http");
        // Closing flushes the Hessian output into the request body before the response is read.
        out.close();
        Hessian2Input in = new Hessian2Input(conn.getInputStream());
        in.setSerializerFactory(Hessian2SerializerFactory.SERIALIZER_FACTORY);
        // The response header is read first. The value that follows it in the same stream is read
        // only after setValueInputStream hands that stream on.
        DubboResponse response = (DubboResponse) in.readObject(DubboResponse.class);
        response.setValueInputStream(in);
        System.out.println("http answer: " + response.readValue(String.class, null));
        // The HTTP export is stopped before the DUBBO steps begin.
        HttpProtocol.getInstance().destroy();
    }

    // Shows a config from the config server's folder, then its change.
    private static void config(File tmp) throws Exception {
        File server = new File(tmp, "diamond");
        // The folder layout is group then file: server/DEMO_GROUP/demo.config.
        File file = new File(new File(server, "DEMO_GROUP"), "demo.config");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "timeout=3000".getBytes("UTF-8"));
        System.setProperty("diamond.server.dir", server.getPath());
        System.setProperty("diamond.snapshot.dir", new File(tmp, "snapshot").getPath());
        // Polling every 100 ms lets the change be seen well inside next()'s 10 s limit.
        System.setProperty("diamond.poll.ms", "100");

        GovernanceService governance = HSFServiceContainer.getInstance(GovernanceService.class, "diamond");
        governance.getConfig("demo.config", "demo", "DEMO_GROUP", new GovernanceListener() {
            public void process(String uniqueName, String config) {
                RESULTS.add(config);
            }
        }, "example");
        // The first item is the initial text, timeout=3000; after the rewrite below, the next item
        // must be timeout=5000.
        System.out.println("config: " + next());
        Files.write(file.toPath(), "timeout=5000".getBytes("UTF-8"));
        System.out.println("config changed: " + next());
    }

    /**
     * Provider and consumer metadata differ only in the provider flag. Filter "demo" names
     * DemoFilter, and the pool runs from 1 to 4 threads.
     */
    private static ServiceMetadata metadata(boolean provider) {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName(DemoService.class.getName());
        metadata.setIfClazz(DemoService.class);
        metadata.setProvider(provider);
        metadata.setTarget(new DemoServiceImpl());
        metadata.setCorePoolSize(1);
        metadata.setMaxPoolSize(4);
        metadata.setConfigStyle(EnumConfigStyle.DUBBO);
        metadata.setFilter("demo");
        return metadata;
    }

    // Calls through the client chain: Dubbo filters, the invoke types, the context filters, each
    // taken from the container as the host does.
    private static void calls(ServiceMetadata consumer) throws Throwable {
        final InvocationHandler hsf = HSFServiceContainer.getInstance(InvocationHandler.class, "HSF");
        final ServerFilter serverFilter = HSFServiceContainer.getInstance(ServerFilter.class);
        // Stands in for the server side in process, with no network: ServerFilter runs in front of
        // the container's HSF handler.
        final InvocationHandler provider = new InvocationHandler() {
            public ListenableFuture<RPCResult> invoke(Invocation invocation) throws Throwable {
                return serverFilter.invoke(hsf, invocation);
            }
        };
        final ClientFilter clientFilter = HSFServiceContainer.getInstance(ClientFilter.class);
        final InvocationHandlerInterceptor async = HSFServiceContainer.getInstance(InvocationHandlerInterceptor.class);
        // The full chain is interceptor, then async, then ClientFilter, then the server-side
        // handler above.
        async.setInvocationHandler(new InvocationHandler() {
            public ListenableFuture<RPCResult> invoke(Invocation invocation) throws Throwable {
                return clientFilter.invoke(provider, invocation);
            }
        });
        // host glue: a synchronous call waits on the handler's future
        SyncInvocationHandlerInterceptor interceptor = HSFServiceContainer.getInstance(SyncInvocationHandlerInterceptor.class);
        ((ServiceMetadataAware) interceptor).setServiceMetadata(consumer);
        interceptor.setSyncInvocationHandler(new SyncInvocationHandler() {
            public RPCResult invoke(Invocation invocation) throws Throwable {
                return async.invoke(invocation).get();
            }
        });
        ((LifeCycle) interceptor).start();

        // Put on this thread's RpcContext before any call, so the chains can carry it along with
        // DemoFilter's entry.
        RpcContext.getContext().getAttachments().put("caller", "example");
        System.out.println("SYNC: " + interceptor.invoke(invocation(consumer, "SYNC", "sync")).getAppResponse());

        // The returned future is not used; the result is read from this thread's RpcContext future
        // instead.
        async.invoke(invocation(consumer, "FUTURE", "future"));
        System.out.println("FUTURE: " + RpcContext.getContext().getFuture().get());

        // Registered on the consumer metadata before the CALLBACK call. Whichever outcome arrives,
        // response, application exception or HSF exception, is queued for next().
        consumer.addAsyncallMethod("sayHello", new DubboResponseCallback() {
            public void onAppResponse(HSFRequest request, Object appResponse) {
                RESULTS.add(appResponse);
            }

            public void onAppException(HSFRequest request, Throwable t) {
                RESULTS.add(t);
            }

            public void onHSFException(HSFRequest request, HSFException e) {
                RESULTS.add(e);
            }
        });
        async.invoke(invocation(consumer, "CALLBACK", "callback"));
        System.out.println("CALLBACK: " + next());
    }

    private static Invocation invocation(ServiceMetadata metadata, String type, String arg) throws Exception {
        // The method model ties sayHello to the given metadata; the invoke type string chooses
        // SYNC, FUTURE or CALLBACK.
        ClientInvocationContext context = new ClientInvocationContext();
        context.setMethodModel(new MethodModel(metadata, DemoService.class.getMethod("sayHello", String.class)));
        Invocation invocation = new Invocation();
        invocation.setInvokeType(type);
        invocation.setClientInvocationContext(context);
        invocation.setMethodArgs(new Object[]{arg});
        return invocation;
    }

    private static Object next() throws InterruptedException {
        Object result = RESULTS.poll(10, TimeUnit.SECONDS);
        // LinkedBlockingQueue rejects null elements, so null can only mean that nothing arrived
        // within 10 s.
        if (result == null) {
            throw new IllegalStateException("no answer in 10 s");
        }
        return result;
    }
}
