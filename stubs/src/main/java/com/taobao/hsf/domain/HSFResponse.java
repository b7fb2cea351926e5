// Stand-in for the host framework's response: the app response or an error message.
package com.taobao.hsf.domain;

public class HSFResponse {

    private Object appResponse;
    private String errorMsg;

    public Object getAppResponse() {
        return appResponse;
    }

    public void setAppResponse(Object appResponse) {
        this.appResponse = appResponse;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    // An error message marks a framework error.
    public boolean isError() {
        return errorMsg != null;
    }
}
