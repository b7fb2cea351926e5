// Stand-in for Dubbo's extension loader: reads name=class lines of META-INF/dubbo/<type>.
package com.alibaba.dubbo.common.extension;

import com.alibaba.dubbo.common.URL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionLoader<T> {

    private static final Map<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<Class<?>, ExtensionLoader<?>>();

    private final Class<T> type;
    private final Map<String, T> instances = new HashMap<String, T>();
    private Map<String, String> classNames;
    private T adaptive;

    private ExtensionLoader(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> ExtensionLoader<T> getExtensionLoader(Class<T> type) {
        ExtensionLoader<T> loader = (ExtensionLoader<T>) LOADERS.get(type);
        if (loader == null) {
            loader = new ExtensionLoader<T>(type);
            LOADERS.put(type, loader);
        }
        return loader;
    }

    /**
     * A null or empty name finds no class and gives IllegalStateException here. Dubbo rejects it
     * with IllegalArgumentException and also wraps the instance it creates.
     */
    public synchronized T getExtension(String name) {
        T instance = instances.get(name);
        if (instance == null) {
            String className = loadClassNames().get(name);
            if (className == null) {
                throw new IllegalStateException("No such extension " + type.getName() + " by name " + name);
            }
            try {
                instance = type.cast(Class.forName(className, true, type.getClassLoader()).newInstance());
            } catch (Exception e) {
                throw new IllegalStateException("Can not create extension " + className, e);
            }
            instances.put(name, instance);
        }
        return instance;
    }

    public List<T> getActivateExtension(URL url, String key, String group) {
        List<T> result = new ArrayList<T>();
        String names = url.getParameter(key);
        if (names != null) {
            for (String name : names.split(",")) {
                if (name.trim().length() > 0) {
                    result.add(getExtension(name.trim()));
                }
            }
        }
        return result;
    }

    public synchronized T getAdaptiveExtension() {
        if (adaptive == null) {
            adaptive = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Adaptive annotation = method.getAnnotation(Adaptive.class);
                    URL url = null;
                    // Only a direct URL argument counts here. Dubbo also takes the URL from an
                    // argument's getUrl().
                    for (int i = 0; args != null && i < args.length; i++) {
                        if (args[i] instanceof URL) {
                            url = (URL) args[i];
                        }
                    }
                    if (annotation == null || url == null) {
                        throw new UnsupportedOperationException(method + " is not adaptive");
                    }
                    String name = null;
                    for (String k : annotation.value()) {
                        name = "protocol".equals(k) ? url.getProtocol() : url.getParameter(k);
                        if (name != null) {
                            break;
                        }
                    }
                    if (name == null) {
                        throw new IllegalStateException("No extension name in " + url + " for " + type.getName());
                    }
                    try {
                        return method.invoke(getExtension(name), args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }));
        }
        return adaptive;
    }

    private Map<String, String> loadClassNames() {
        if (classNames == null) {
            classNames = new HashMap<String, String>();
            try {
                // Only META-INF/dubbo/ is read, and a # after the class name stays part of it.
                // Dubbo also reads META-INF/services/ and cuts any # comment.
                Enumeration<java.net.URL> resources = type.getClassLoader().getResources("META-INF/dubbo/" + type.getName());
                while (resources.hasMoreElements()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(resources.nextElement().openStream(), "UTF-8"));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            int eq = line.indexOf('=');
                            if (eq > 0 && !line.trim().startsWith("#")) {
                                classNames.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                            }
                        }
                    } finally {
                        reader.close();
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Can not read extensions of " + type.getName(), e);
            }
        }
        return classNames;
    }
}
