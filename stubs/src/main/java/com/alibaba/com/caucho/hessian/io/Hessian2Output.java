// Stand-in for the Hessian 2 output bundled with Dubbo: hands on to com.caucho.hessian.
package com.alibaba.com.caucho.hessian.io;

import java.io.OutputStream;

public class Hessian2Output extends com.caucho.hessian.io.Hessian2Output {

    public Hessian2Output(OutputStream out) {
        super(out);
    }
}
