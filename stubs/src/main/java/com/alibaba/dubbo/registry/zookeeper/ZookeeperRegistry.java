// Stand-in for Dubbo's ZooKeeper registry: hands on to the ZooKeeper client.
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.Registry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZookeeperRegistry implements Registry {

    /**
     * The root is fixed here. Dubbo takes it from the URL's group parameter, with /dubbo only as
     * the default.
     */
    private static final String ROOT = "/dubbo";

    private final ZooKeeper zk;

    public ZookeeperRegistry(URL url) {
        String hosts = url.getAddress();
        String backup = url.getParameter("backup");
        if (backup != null && backup.length() > 0) {
            hosts = hosts + "," + backup;
        }
        int timeout = Integer.parseInt(url.getParameter("timeout", "5000"));
        final CountDownLatch connected = new CountDownLatch(1);
        try {
            zk = new ZooKeeper(hosts, timeout, new Watcher() {
                public void process(WatchedEvent event) {
                    if (event.getState() == Event.KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                }
            });
            if (!connected.await(timeout, TimeUnit.MILLISECONDS)) {
                zk.close();
                throw new IllegalStateException("zookeeper not connected: " + hosts);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("zookeeper not connected: " + hosts, e);
        }
    }

    public void register(URL url) {
        String path = categoryPath(url, url.getParameter("category", "providers")) + "/" + URL.encode(url.toString());
        try {
            createParents(path);
            // The node is always ephemeral here. Dubbo makes it persistent when the URL has
            // dynamic=false.
            zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        } catch (KeeperException.NodeExistsException e) {
            // registered already
        } catch (Exception e) {
            throw failed("register " + url, e);
        }
    }

    public void unregister(URL url) {
        String path = categoryPath(url, url.getParameter("category", "providers"));
        try {
            zk.delete(path + "/" + URL.encode(url.toString()), -1);
        } catch (KeeperException.NoNodeException e) {
            // gone already
        } catch (Exception e) {
            throw failed("unregister " + url, e);
        }
    }

    public void subscribe(final URL url, final NotifyListener listener) {
        final List<String> paths = new ArrayList<String>();
        for (String category : url.getParameter("category", "providers").split(",")) {
            if (category.trim().length() > 0) {
                paths.add(categoryPath(url, category.trim()));
            }
        }
        try {
            for (String path : paths) {
                createParents(path + "/x");
            }
        } catch (Exception e) {
            throw failed("subscribe " + url, e);
        }
        // each change re-reads all categories and re-arms the watches
        Watcher watcher = new Watcher() {
            public void process(WatchedEvent event) {
                if (event.getType() == Event.EventType.NodeChildrenChanged) {
                    notifyCurrent(url, paths, listener, this);
                }
            }
        };
        notifyCurrent(url, paths, listener, watcher);
    }

    private synchronized void notifyCurrent(URL subscription, List<String> paths, NotifyListener listener, Watcher watcher) {
        List<URL> urls = new ArrayList<URL>();
        try {
            for (String path : paths) {
                for (String child : zk.getChildren(path, watcher)) {
                    URL url = URL.valueOf(URL.decode(child));
                    // Only group and version are compared here, each as one value or *. Dubbo's
                    // matching also checks classifier and enabled and accepts comma-separated
                    // groups.
                    if (matches(subscription, url, "group") && matches(subscription, url, "version")) {
                        urls.add(url);
                    }
                }
            }
        } catch (Exception e) {
            throw failed("read " + paths, e);
        }
        listener.notify(urls);
    }

    // an absent value or * in the subscription matches any
    private static boolean matches(URL subscription, URL url, String key) {
        String wanted = subscription.getParameter(key);
        return wanted == null || "*".equals(wanted) || wanted.equals(url.getParameter(key));
    }

    private static String categoryPath(URL url, String category) {
        return ROOT + "/" + URL.encode(url.getServiceInterface()) + "/" + category;
    }

    // creates each missing node above the given path
    private void createParents(String path) throws KeeperException, InterruptedException {
        int i = path.indexOf('/', 1);
        while (i > 0) {
            String parent = path.substring(0, i);
            if (zk.exists(parent, false) == null) {
                try {
                    zk.create(parent, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // made by another client meanwhile
                }
            }
            i = path.indexOf('/', i + 1);
        }
    }

    private static IllegalStateException failed(String what, Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new IllegalStateException("zookeeper failed to " + what, e);
    }
}
