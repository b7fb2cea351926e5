/*
 * Holds the outcome of a remote call: either an error code with a message, or a value marked as a
 * normal return or a thrown exception. A receiver can attach a Hessian input with
 * setValueInputStream and decode the value lazily with readValue, which caches it and closes the
 * stream. The static error method builds a response carrying only a code and message.
 */
package com.alibaba.dubbo.rpc.dubbo.internal;

import com.alibaba.com.caucho.hessian.io.AbstractHessianInput;
import com.alibaba.com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.io.Serializable;

public class DubboResponse implements Serializable {
	
	private static final long serialVersionUID = 6505195766008202216L;

	public static final int ERROR_CODE_THREAD_POOL_EXHAUSTED = 1;
	
	public static final int ERROR_CODE_ARG_CLASS_NOT_FOUND = 3;
	public static final int ERROR_CODE_ARG_NOT_DESERIALIZED = 4;
	public static final int ERROR_CODE_METHOD_NOT_FOUND = 5;
	public static final int ERROR_CODE_METHOD_INVOKE_FAILURE = 6;
	public static final int ERROR_CODE_UNKNOW = 999;
	
	private String errMsg;
	private int errCode;
	/**
	 * Only the two-argument setValue sets this, to true when the value is non-null; the
	 * one-argument setValue and readValue leave it unchanged.
	 */
	private boolean hasValue = false;
	private transient Object value;
	private transient AbstractHessianInput valueInputStream;
	// a rpc result is processed by serialize, the response result can be normal return-value or exception.
	public static final char TYPE_RETURN_VALUE = 'r';
	public static final char TYPE_THROWN_EXCEPTION = 't';
	private char valueType = TYPE_RETURN_VALUE;
	
	/**
	 * The default code 0 means success, and every defined code is positive, up to 999 for unknown
	 * failures.
	 */
	public boolean hasError() {
		return errCode > 0;
	}
	
	public String getErrorMessage() {
		return errMsg;
	}
	
	public int getErrorCode() {
		return errCode;
	}
	
	public void setError(int errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
	
	public boolean isThrownException() {
		return valueType == TYPE_THROWN_EXCEPTION;
	}
	
	public Object readValue(Class<?> c, ClassLoader cl) throws IOException {
		if(value == null && valueInputStream != null) {
			// A null loader falls back to the thread context loader, and a null class c decodes
			// the value untyped.
			valueInputStream.setSerializerFactory(new SerializerFactory(cl != null ? cl : Thread.currentThread().getContextClassLoader()));
			try {
				value = (c == null ? valueInputStream.readObject() : valueInputStream.readObject(c));
			} finally {
				// The stream is closed even on failure, after which readValue returns null because
				// no stream is left.
				close();
			}
		}
		return value;
	}
	
	/**
	 * isThrownException is true only when valueType equals TYPE_THROWN_EXCEPTION, so any other
	 * character counts as a normal return.
	 */
	public void setValue(Object value, char valueType) {
		this.value = value;
		this.hasValue = (value != null);
		this.valueType = valueType;
	}

	public Object getValue() {
		return this.value;
	}
	
	public boolean hasValue() {
		return hasValue;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public void setValueInputStream(AbstractHessianInput ahi) {
		this.valueInputStream = ahi;
	}
	
	public void close() {
		if(valueInputStream != null) {
			try {
				valueInputStream.close();
			} catch(Exception ignore) {}
			valueInputStream = null;
		}
	}
	
	public static DubboResponse error(int errCode, String errMsg) {
		DubboResponse response = new DubboResponse();
		response.setError(errCode, errMsg);
		return response;
	}
}
