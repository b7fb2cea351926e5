/*
 * Serves one service object over HTTP: invoke decodes the request into an Invocation for the
 * interface, calls the matching method on the target by reflection, and encodes the outcome onto
 * the response.
 */
package com.alibaba.dubbo.rpc.http;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.http.support.DefaultHttpInvocationCodec;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InternalHttpRpcExporter <T> implements HttpProcessor
{
  private static final DefaultHttpInvocationCodec mCodec = new DefaultHttpInvocationCodec();
  private Class<T> interfaceClass;
  private Object   target;

  public InternalHttpRpcExporter(Class<T> interfaceClass, Object target)
  {
    this.interfaceClass = interfaceClass;
    this.target = target;
  }

  public void invoke(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
  {
    Invocation inv;
    try
    {
      inv = mCodec.decodeInvocation(this.interfaceClass, req);
    }
    catch (IOException e)
    {
      // Decode failures surface as RpcException, so no method is called and no result is encoded.
      throw new RpcException("Decode invocation data failed.", e);
    }
    Result result = doInvoke(inv);
    mCodec.encodeResult(result, req, res);
  }

  private Result doInvoke(Invocation inv)
  {
    // The caller's context class loader is saved here and restored in finally, even when lookup or
    // the call fails.
    ClassLoader tcl = Thread.currentThread().getContextClassLoader();
    try
    {
      Thread.currentThread().setContextClassLoader(this.target.getClass().getClassLoader());
      // getMethod matches only public methods of the target's runtime class, by exact name and
      // parameter types.
      Method method = this.target.getClass().getMethod(inv.getMethodName(), inv.getParameterTypes());
      Object result = method.invoke(this.target, inv.getArguments());
      return new RpcResult(result);
    }
    catch (InvocationTargetException e)
    {
      // Unwraps the exception thrown by the target method itself so the result carries it rather
      // than the reflection wrapper.
      return new RpcResult(e.getTargetException());
    }
    catch (Throwable e)
    {
      // Other failures, such as a missing method, also become the result instead of propagating.
      return new RpcResult(e);
    }finally{
      Thread.currentThread().setContextClassLoader(tcl);
    }
  }
}
