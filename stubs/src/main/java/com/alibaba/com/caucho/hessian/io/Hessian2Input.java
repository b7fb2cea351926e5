// Stand-in for the Hessian 2 input bundled with Dubbo: hands on to com.caucho.hessian.
package com.alibaba.com.caucho.hessian.io;

import java.io.IOException;
import java.io.InputStream;

public class Hessian2Input extends AbstractHessianInput {

    private final com.caucho.hessian.io.Hessian2Input delegate;

    public Hessian2Input(InputStream in) {
        this.delegate = new com.caucho.hessian.io.Hessian2Input(in);
    }

    public Object readObject() throws IOException {
        return delegate.readObject();
    }

    public Object readObject(Class<?> type) throws IOException {
        return delegate.readObject(type);
    }

    public void setSerializerFactory(SerializerFactory factory) {
        delegate.setSerializerFactory(factory);
    }

    public void close() throws IOException {
        delegate.close();
    }
}
