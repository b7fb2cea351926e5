// Stand-in for the host framework's listener of an asynchronous response.
package com.taobao.hsf.remoting.client;

import com.taobao.hsf.domain.HSFResponse;

import java.util.concurrent.Executor;

public interface SendCallBackListener {

    void onResponse(HSFResponse response);

    Executor getExecutor();
}
