/*
 * Writes the outcome of an invocation into a servlet response, with the incoming request available
 * to the encoder.
 */
package com.alibaba.dubbo.rpc.http;

import com.alibaba.dubbo.rpc.Result;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpInvocationCodec {
	
	void encodeResult(Result result, HttpServletRequest req,
			HttpServletResponse res) throws IOException;
}
