// Stand-in for the Hessian input bundled with Dubbo: the members its callers use.
package com.alibaba.com.caucho.hessian.io;

import java.io.IOException;

public abstract class AbstractHessianInput {

    public abstract Object readObject() throws IOException;

    public abstract Object readObject(Class<?> type) throws IOException;

    public abstract void setSerializerFactory(SerializerFactory factory);

    public abstract void close() throws IOException;
}
