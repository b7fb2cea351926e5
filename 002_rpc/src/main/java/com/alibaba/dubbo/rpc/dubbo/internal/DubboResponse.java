package com.alibaba.dubbo.rpc.dubbo.internal;

import com.alibaba.com.caucho.hessian.io.AbstractHessianInput;
import com.alibaba.com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.io.Serializable;

/**
 * DubboResponse.
 * 
 */
public class DubboResponse implements Serializable {

    // serial version uid.
    private static final long serialVersionUID = 6505195766008202216L;

    /*****************************
     * thread pool is exhausted. (线程耗尽)
     ****************************/
    public static final int   ERROR_CODE_THREAD_POOL_EXHAUSTED  = 1;

    /*****************************
     * argument class not found.
     ****************************/
    public static final int   ERROR_CODE_ARG_CLASS_NOT_FOUND    = 3;

    /*****************************
     * argument not deserialized.
     ****************************/
    public static final int   ERROR_CODE_ARG_NOT_DESERIALIZED   = 4;

    /*****************************
     * method not found.
     ****************************/
    public static final int   ERROR_CODE_METHOD_NOT_FOUND       = 5;

    /*****************************
     * method invoke failed.
     ****************************/
    public static final int   ERROR_CODE_METHOD_INVOKE_FAILURE  = 6;

    /*****************************
     * unknow error.
     ****************************/
    public static final int   ERROR_CODE_UNKNOW                 = 999;

    // error message.
    private String            errMsg;

    // error code.
    private int               errCode;

    // has return value.
    private boolean           hasValue                          = false;

    // method return value.
    private transient Object  value;

    // input stream.
    private transient AbstractHessianInput valueInputStream;

    /**
     * returned a normal value.
     */
    public static final char  TYPE_RETURN_VALUE                 = 'r';
    /**
     * returned an internal exception.
     */
    public static final char  TYPE_THROWN_EXCEPTION             = 't';
    
    private char valueType = TYPE_RETURN_VALUE;

    /**
     * checks whether given response contains error.
     * 
     * @return boolean.
     */
    public boolean hasError() {
        if (errCode > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get error message.
     * 
     * @return
     */
    public String getErrorMessage() {
        return errMsg;
    }

    /**
     * get error code(enums).
     * 
     * @return
     */
    public int getErrorCode() {
        return errCode;
    }

    /**
     * set error message and error code.
     * 
     * @param errCode
     * @param errMsg
     */
    public void setError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
    
    public boolean isThrownException(){
        if(valueType == TYPE_THROWN_EXCEPTION){
            return true;
        }else{
            return false;
        }
    }

    /**
     * read value.
     * 
     * @param c value type.
     * @param cl class loader.
     * @return
     * @throws IOException
     */
    public Object readValue(Class<?> c, ClassLoader cl) throws IOException {

        if (value == null && valueInputStream != null) {

            valueInputStream.setSerializerFactory(new SerializerFactory(cl != null ? cl : Thread
                .currentThread().getContextClassLoader()));

            try {
                value = c == null ? valueInputStream.readObject() : valueInputStream
                    .readObject(c);
            } finally {
                close();
            }
        }

        return value;
    }

    /**
     * set value.
     * 
     * @param v value.
     * @param type value type.
     */
    public void setValue(Object v, char type) {
        this.value = v;
        this.hasValue = (v != null);
        this.valueType = type;
    }

    /**
     * get value.
     * 
     * @return value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * checks whether response value has value.
     * 
     * @return
     */
    public boolean hasValue() {
        return hasValue;
    }

    /**
     * set value.
     * 
     * @param value
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * set value input stream.
     * 
     * @param ahi
     */
    public void setValueInputStream(AbstractHessianInput ahi) {
        this.valueInputStream = ahi;
    }

    public void close() {
        if (valueInputStream != null) {
            try {
                valueInputStream.close();
            } catch (Exception e) {

            }
            valueInputStream = null;
        }
    }

    /**
     * build an error response.
     * 
     * @param errCode error code.
     * @param errMsg error message.
     * @return dubbo response.
     */
    public static DubboResponse error(int errCode, String errMsg) {
        DubboResponse response = new DubboResponse();
        response.setError(errCode, errMsg);
        return response;
    }
}
