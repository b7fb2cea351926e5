/*
 * Carries one remote call: service name and version, method name, and parameter type names, which
 * are the only fields Java serialization writes, since the resolved types, arguments, input stream
 * and raw bytes are transient. On the receiving side a caller attaches a Hessian input with
 * setParamInputStream. readParameters then resolves the type names to classes through
 * resolveParamTypes and decodes one object per type in order. It caches the array and closes the
 * stream, so later reads return the cache without touching the stream.
 */
package com.alibaba.dubbo.rpc.dubbo.internal;

import com.alibaba.com.caucho.hessian.io.AbstractHessianInput;
import com.alibaba.com.caucho.hessian.io.SerializerFactory;
import com.alibaba.dubbo.common.utils.ClassHelper;
import com.alibaba.dubbo.common.utils.PojoUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

public class DubboRequest implements Serializable {
	
	private static final long serialVersionUID = -2566117630720665393L;
	/**
	 * A fixed lookup request with empty parameter type names and arguments, shared by every user
	 * as one static instance.
	 */
	public static final DubboRequest DUBBO_LOOKUP_REQUEST = new DubboRequest(
			"com.alibaba.dubbo.DubboService", "0.0.0", "lookup", new String[0], new Object[0]);
	
	private String sName;
	private String sVersion;
	private String mName;
	private String[] ptNames;
	private transient Class<?>[] paramTypes;
	private transient Object[] parameters;
	/**
	 * Source of the encoded arguments, consumed at most once by readParameters and released by
	 * close.
	 */
	private transient AbstractHessianInput paramInputStream;
	/**
	 * Undecoded bytes kept with the request, set together with offset through setRawData.
	 */
	private transient byte[] rawData;
	// data offset, start from rawData[0]
	private transient int offset;
	
	public DubboRequest() {}
	
	/**
	 * Records each parameter class by getName, so an object array appears in JVM form such as
	 * [Ljava.lang.String;. With no parameters ptNames stays null, which the getters turn into
	 * empty arrays.
	 */
	public DubboRequest(String serviceName, String serviceVersion, Method method, Object[] args) {
		this.sName = serviceName;
		this.sVersion = serviceVersion;
		this.mName = method.getName();
		Class<?>[] paramTypes = method.getParameterTypes();
		if(paramTypes.length > 0) {
			ptNames = new String[paramTypes.length];
			for(int i  = 0; i < paramTypes.length; i ++) {
				ptNames[i] = paramTypes[i].getName();
			}
		}
		this.parameters = args;
	}
	
	public DubboRequest(String serviceName, String serviceVersion, String mName, String[] ptNames, Object[] args) {
		this.sName = serviceName;
		this.sVersion = serviceVersion;
		this.mName = mName;
		this.ptNames = ptNames;
		this.parameters = args;
	}
	
	public String getServiceName() {
		return sName;
	}
	
	public String getMethodName() {
		return mName;
	}
	
	public String[] getParamTypeNames() {
		return (ptNames == null ? new String[0] : ptNames);
	}
	
	public Object[] getParameters() {
		return (parameters == null ? new Object[0] : parameters);
	}
	
	/**
	 * Resolves the names once and caches the classes. Primitive names such as int are mapped
	 * first, and the rest are loaded through cl, or through the thread context loader when cl is
	 * null. Later calls return the cache even if a different loader is passed.
	 */
	public Class<?>[] resolveParamTypes(ClassLoader cl) throws ClassNotFoundException {
		if(paramTypes == null) {
			if(ptNames != null && ptNames.length > 0) {
				if(cl == null) {
					cl = Thread.currentThread().getContextClassLoader();
				}
				paramTypes = new Class<?>[ptNames.length];
				Class<?> paramType;
				for(int i = 0; i < paramTypes.length; i ++) {
					paramType = ClassHelper.resolvePrimitiveClassName(ptNames[i]);
					if(null == paramType) {
						paramType = ClassHelper.forName(ptNames[i], cl);
					}
					paramTypes[i] = paramType;
				}
			} else {
				// No names means zero parameters, cached as an empty array so the next call skips
				// resolution.
				paramTypes = new Class<?>[0];
			}
		}
		return paramTypes;
	}
	
	public void setParameters(Object[] args) {
		this.parameters = args;
	}
	
	/**
	 * Decodes only when nothing is cached and a stream is attached. Otherwise it returns the
	 * cached array, which is null if neither was ever set.
	 */
	public Object[] readParameters(ClassLoader cl) throws IOException, ClassNotFoundException {
		if(parameters == null && paramInputStream != null) {
			if(cl == null) {
				cl = Thread.currentThread().getContextClassLoader();
			}
			try {
				Class<?>[] paramTypes = resolveParamTypes(cl);
				Object[] params = new Object[paramTypes.length];
				// A factory on the chosen loader lets Hessian build argument objects from classes
				// that loader can see.
				paramInputStream.setSerializerFactory(new SerializerFactory(cl));
				for(int i = 0; i < paramTypes.length; i ++) {
					// Arguments must follow the stream in the same order as the declared types,
					// and each read is typed by its declared class.
					params[i] = paramInputStream.readObject(paramTypes[i]);
				}
				parameters = params;
			} finally {
				// The stream is closed and dropped even when decoding throws, so a later call
				// finds no stream and returns null.
				close();
			}
		}
		return parameters;
	}
	
	/**
	 * Same as readParameters(cl), except that when general is true a parameter whose type
	 * PojoUtils.isPojo accepts is read untyped, so it takes whatever type the stream encodes
	 * rather than the declared class.
	 */
	public Object[] readParameters(ClassLoader cl, boolean general) throws IOException, ClassNotFoundException {
		if(parameters == null && paramInputStream != null) {
			if(cl == null) {
				cl = Thread.currentThread().getContextClassLoader();
			}
			try {
				Class<?>[] paramTypes = resolveParamTypes(cl);
				Object[] params = new Object[paramTypes.length];
				paramInputStream.setSerializerFactory(new SerializerFactory(cl));
				for(int i = 0; i < paramTypes.length; i ++) {
					if(general && PojoUtils.isPojo(paramTypes[i])) {
						params[i] = paramInputStream.readObject();
					} else {
						params[i] = paramInputStream.readObject(paramTypes[i]);
					}
				}
				parameters = params;
			} finally {
				close();
			}
		}
		return parameters;
	}
	
	public void setParamInputStream(AbstractHessianInput in) {
		this.paramInputStream = in;
	}
	
	public void setRawData(byte[] data, int offset) {
		this.rawData = data;
		this.offset = offset;
	}
	
	public byte[] getRawData() {
		return this.rawData;
	}
	
	public int getOffset() {
		return this.offset;
	}
	
	public String getServiceVersion() {
		return sVersion;
	}
	
	/**
	 * Close failures are ignored and the reference is cleared, so a second call does nothing.
	 */
	public void close() {
		if(paramInputStream != null) {
			try {
				paramInputStream.close();
			} catch(Exception ignore) {}
			paramInputStream = null;
		}
	}
	
	@Override
	public String toString() {
		// For example, service svc, version 1.0 and method sayHello give svc:1.0.sayHello().
		return sName + ":" + sVersion + "." + mName + "()";
	}
}
