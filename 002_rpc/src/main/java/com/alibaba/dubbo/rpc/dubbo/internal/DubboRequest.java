package com.alibaba.dubbo.rpc.dubbo.internal;

import com.alibaba.com.caucho.hessian.io.AbstractHessianInput;
import com.alibaba.com.caucho.hessian.io.SerializerFactory;
import com.alibaba.dubbo.common.utils.ClassHelper;
import com.alibaba.dubbo.common.utils.PojoUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * DubboRequest.
 * 
 */
public class DubboRequest implements Serializable {

    // serial version uid.
    private static final long           serialVersionUID = -2566117630720665393L;

    // for dubbo
    public static final DubboRequest    DUBBO_LOOKUP_REQUEST;

    static {
        DUBBO_LOOKUP_REQUEST = new DubboRequest("com.alibaba.dubbo.DubboService", "0.0.0", "lookup",
            new String[0], new Object[0]);
    }

    private String sName;

    private String sVersion;

    private String mName;

    private String[] ptNames;

    private transient Class<?>[] paramTypes;

    private transient Object[] parameters;

    // for lazy load.
    private transient AbstractHessianInput paramInputStream;

    private transient byte[] rawData;

    private transient int offset;

    public DubboRequest() {
    }

    /**
     * constructor.
     * 
     * @param serviceName service name.
     * @param serviceVersion service version.
     * @param method method instance.
     * @param args method arguments.
     */
    public DubboRequest(String serviceName, String serviceVersion, Method method, Object[] args) {

        this.sName = serviceName;
        this.sVersion = serviceVersion;

        this.mName = method.getName();
        // parameter types.
        Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes.length > 0) {
            this.ptNames = new String[paramTypes.length];
            for (int i = 0; i < paramTypes.length; i++) {
                this.ptNames[i] = paramTypes[i].getName();
            }
        }

        this.parameters = args;
    }

    /**
     * constructor.
     * 
     * @param serviceName
     * @param serviceVersion
     * @param mName
     * @param ptNames
     * @param args
     */
    public DubboRequest(String serviceName, String serviceVersion, String mName,
                        String[] ptNames, Object[] args) {
        this.sName = serviceName;
        this.sVersion = serviceVersion;
        this.mName = mName;
        this.ptNames = ptNames;
        this.parameters = args;
    }

    /**
     * get service name.
     * 
     * @return
     */
    public String getServiceName() {
        /*
         * if service name start with group/, just strip it.
         * 
         * for example: groupName/com.alibaba. ==> com.alibaba.
         */
        if (sName != null && sName.indexOf("/") != -1) {
            sName = sName.substring(sName.indexOf("/") + 1, sName.length());
        }
        return sName;
    }

    /**
     * get method name.
     * 
     * @return
     */
    public String getMethodName() {
        return mName;
    }

    /**
     * get param type names.
     * 
     * @return
     */
    public String[] getParamTypeNames() {
        return ptNames == null ? new String[0] : ptNames;
    }

    /**
     * get parameters.
     * 
     * @return
     */
    public Object[] getParameters() {
        return parameters == null ? new Object[0] : parameters;
    }

    /**
     * resolve parameter types from get param type names.
     * 
     * @param cl class loader.
     * @return param types.
     * @throws ClassNotFoundException
     */
    public Class<?>[] resolveParamTypes(ClassLoader cl) throws ClassNotFoundException {

        if (paramTypes == null) {
            // parse parameter types.
            if (ptNames != null && ptNames.length > 0) {

                if (cl == null) {
                    // set default class loader.
                    cl = Thread.currentThread().getContextClassLoader();
                }

                paramTypes = new Class[ptNames.length];
                for (int i = 0; i < paramTypes.length; i++) {
                    // resovle primitive type.
                    Class<?> paramType = ClassHelper.resolvePrimitiveClassName(ptNames[i]);
                    if (paramType == null) {
                        // not primitive type ..
                        paramType = ClassHelper.forName(ptNames[i], cl);
                    }
                    // got parameter type.
                    paramTypes[i] = paramType;
                }

            } else {
                paramTypes = new Class[0];
            }
        }

        return paramTypes;
    }

    /**
     * set parameters.
     * 
     * @param args method arguments.
     */
    public void setParameters(Object[] args) {
        this.parameters = args;
    }

    /**
     * read parameters from input stream.
     * 
     * @param cl class loader.
     * @return parameters.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Object[] readParameters(ClassLoader cl) throws IOException, ClassNotFoundException {

        if (parameters == null && paramInputStream != null) {

            if (cl == null) {
                // set default class loader.
                cl = Thread.currentThread().getContextClassLoader();
            }

            try {
                // lazy parse parameter types.
                Class<?>[] paramTypes = resolveParamTypes(cl);
                Object[] params = new Object[paramTypes.length];

                // deserialize with a serializer factory bound to the given class loader.
                paramInputStream.setSerializerFactory(new SerializerFactory(cl));

                // read parameters.
                for (int i = 0; i < paramTypes.length; i++) {
                    params[i] = paramInputStream.readObject(paramTypes[i]);
                }

                // set parameters.
                parameters = params;

            } finally {
                close();
            }
        }

        return parameters;
    }

    public Object[] readParameters(ClassLoader cl, boolean general) throws IOException, ClassNotFoundException {
        if (parameters == null && paramInputStream != null) {

            if (cl == null) {
                // set default class loader.
                cl = Thread.currentThread().getContextClassLoader();
            }

            try {
                // lazy parse parameter types.
                Class<?>[] paramTypes = resolveParamTypes(cl);
                Object[] params = new Object[paramTypes.length];

                // deserialize with a serializer factory bound to the given class loader.
                paramInputStream.setSerializerFactory(new SerializerFactory(cl));

                // read parameters.
                for (int i = 0; i < paramTypes.length; i++) {
                    if (general && PojoUtils.isPojo(paramTypes[i])) {
                        params[i] = paramInputStream.readObject();
                    }else{
                        params[i] = paramInputStream.readObject(paramTypes[i]);
                    }
                }
                // set parameters.
                parameters = params;
            } finally {
                close();
            }
        }
        return parameters;
    }

    /**
     * set paramInputStream.
     * 
     * @param paramInputStream
     */
    public void setParamInputStream(AbstractHessianInput paramInputStream) {
        this.paramInputStream = paramInputStream;
    }

    /**
     * set raw data.
     * 
     * @param rawData
     */
    public void setRawData(byte[] rawData, int offset) {
        this.rawData = rawData;
        this.offset = offset;
    }

    /**
     * get raw data.
     * 
     * @return
     */
    public byte[] getRawData() {
        return rawData;
    }

    /**
     * get offset.
     * 
     * @return
     */
    public int getOffset() {
        return offset;
    }

    /**
     * get service version.
     * 
     * @return
     */
    public String getServiceVersion() {
        return sVersion;
    }

    public void close() {
        if (paramInputStream != null) {
            try {
                paramInputStream.close();
            } catch (Exception e) {

            }
            paramInputStream = null;
        }
    }

    @Override
    public String toString() {
        return sName + ":" + sVersion + "." + mName + "()";
    }
}
