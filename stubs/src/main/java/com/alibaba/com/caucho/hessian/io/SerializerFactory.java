// Stand-in for the Hessian serializer factory bundled with Dubbo: hands on to com.caucho.hessian.
package com.alibaba.com.caucho.hessian.io;

public class SerializerFactory extends com.caucho.hessian.io.SerializerFactory {

    public SerializerFactory(ClassLoader loader) {
        super(loader);
    }
}
