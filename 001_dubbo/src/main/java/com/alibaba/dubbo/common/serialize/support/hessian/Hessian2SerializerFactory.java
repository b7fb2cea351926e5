/*
 * Holds one shared Hessian serializer factory in a public constant, built on the class loader that
 * loaded this class.
 */
package com.alibaba.dubbo.common.serialize.support.hessian;

import com.alibaba.com.caucho.hessian.io.SerializerFactory;

public class Hessian2SerializerFactory extends SerializerFactory {
	
	public static final SerializerFactory SERIALIZER_FACTORY = new Hessian2SerializerFactory();
	
	private Hessian2SerializerFactory() {
		super(Hessian2SerializerFactory.class.getClassLoader());
	}

}
