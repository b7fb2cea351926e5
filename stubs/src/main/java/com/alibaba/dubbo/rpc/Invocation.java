// Stand-in for Dubbo's Invocation.
package com.alibaba.dubbo.rpc;

import java.util.Map;

/**
 * Dubbo's Invocation also has getAttachment and getInvoker.
 */
public interface Invocation {

    String getMethodName();

    Class<?>[] getParameterTypes();

    Object[] getArguments();

    Map<String, String> getAttachments();
}
