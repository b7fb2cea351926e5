// Stand-in for the host framework's per thread context of a callback call.
package com.taobao.hsf.tbremoting.invoke;

public class CallbackInvocationContext {

    private static final ThreadLocal<Object> CONTEXT = new ThreadLocal<Object>();

    public static Object getContext() {
        return CONTEXT.get();
    }

    public static void setContext(Object context) {
        CONTEXT.set(context);
    }
}
