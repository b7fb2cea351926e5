// Stand-in for the host framework's result of a call: it holds the response.
package com.taobao.hsf.invocation;

import com.taobao.hsf.domain.HSFResponse;

public class RPCResult {

    private HSFResponse hsfResponse;

    public HSFResponse getHsfResponse() {
        return hsfResponse;
    }

    public void setHsfResponse(HSFResponse hsfResponse) {
        this.hsfResponse = hsfResponse;
    }

    public Object getAppResponse() {
        return hsfResponse == null ? null : hsfResponse.getAppResponse();
    }
}
