// Stand-in for the host framework's checked exception.
package com.taobao.hsf.exception;

public class HSFException extends Exception {

    private static final long serialVersionUID = 1L;

    public HSFException(String message) {
        super(message);
    }

    public HSFException(String message, Throwable cause) {
        super(message, cause);
    }
}
