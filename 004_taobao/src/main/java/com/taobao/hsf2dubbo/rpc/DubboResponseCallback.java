package com.taobao.hsf2dubbo.rpc;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.exception.HSFException;

/**
 * Implemented by the user to get the answer of a CALLBACK call of a Dubbo style service.
 */
public interface DubboResponseCallback {

    // The call returned this value.
    void onAppResponse(HSFRequest request, Object appResponse);

    // The service threw this exception.
    void onAppException(HSFRequest request, Throwable appException);

    // The framework failed to make the call.
    void onHSFException(HSFRequest request, HSFException hsfException);
}
