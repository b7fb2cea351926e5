// Stand-in for the host framework's request: method arguments and request properties.
package com.taobao.hsf.domain;

import java.util.HashMap;
import java.util.Map;

public class HSFRequest {

    private Object[] methodArgs;
    private final Map<String, Object> requestProps = new HashMap<String, Object>();

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public void setRequestProps(String key, Object value) {
        requestProps.put(key, value);
    }

    public Map<String, Object> getRequestProps() {
        return requestProps;
    }
}
