/*
 * Turns a Hessian 2 HTTP request body into an RPC invocation and writes a call's result back as a
 * Hessian 2 response. Both bodies have the same layout: a DubboRequest or DubboResponse header,
 * followed in the same stream by the arguments or the value. Decoding therefore hands the open
 * input stream to the request so it can read what follows the header. Encoding writes the header,
 * then the value, through one output stream.
 */
package com.alibaba.dubbo.rpc.http.support;

import com.alibaba.com.caucho.hessian.io.Hessian2Input;
import com.alibaba.com.caucho.hessian.io.Hessian2Output;
import com.alibaba.dubbo.common.serialize.support.hessian.Hessian2SerializerFactory;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.dubbo.internal.DubboRequest;
import com.alibaba.dubbo.rpc.dubbo.internal.DubboResponse;
import com.alibaba.dubbo.rpc.http.HttpInvocationCodec;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultHttpInvocationCodec implements HttpInvocationCodec {
	
	/**
	 * Only "hessian2" has a content type. Any other name, null included, throws
	 * IllegalArgumentException.
	 */
	public static String getContentTypeByCodec(String codec) {
		if("hessian2".equals(codec)) {
			return "application/x-hessian2";
		}
		throw new IllegalArgumentException("Unsupported serialization " + codec + ", only support hessian2!");
	}
	
	public Invocation decodeInvocation(Class<?> interfaceClass, HttpServletRequest req) throws IOException {
		// body: a DubboRequest, then the arguments one after another
		Hessian2Input in = new Hessian2Input(req.getInputStream());
		in.setSerializerFactory(Hessian2SerializerFactory.SERIALIZER_FACTORY);
		DubboRequest request = (DubboRequest) in.readObject(DubboRequest.class);
		// The arguments follow the header in this same stream, so the request reads them from
		// where the header ended.
		request.setParamInputStream(in);
		// Parameter classes are looked up with the service interface's class loader.
		ClassLoader cl = interfaceClass.getClassLoader();
		try {
			Class<?>[] paramTypes = request.resolveParamTypes(cl);
			Object[] args = request.readParameters(cl);
			return new RpcInvocation(request.getMethodName(), paramTypes, args);
		} catch(ClassNotFoundException e) {
			// A parameter type that cannot be found becomes an IOException that keeps the cause,
			// because this method declares only IOException.
			throw new IOException("Parameter type of " + request + " not found: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void encodeResult(Result result, HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Set before the body is written, while the response headers can still change.
		res.setContentType(getContentTypeByCodec("hessian2"));
		// body: a DubboResponse, then the value itself
		DubboResponse response = new DubboResponse();
		Object value;
		// An exception is written in the value's place with a thrown-exception type, so the caller
		// can tell it apart from a normal return value.
		if(result.hasException()) {
			value = result.getException();
			response.setValue(value, DubboResponse.TYPE_THROWN_EXCEPTION);
		} else {
			value = result.getValue();
			response.setValue(value, DubboResponse.TYPE_RETURN_VALUE);
		}
		Hessian2Output out = new Hessian2Output(res.getOutputStream());
		out.setSerializerFactory(Hessian2SerializerFactory.SERIALIZER_FACTORY);
		out.writeObject(response);
		out.writeObject(value);
		// Pushes the buffered Hessian bytes out to the servlet stream.
		out.flush();
	}
}
