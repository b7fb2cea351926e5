// Stand-in for the middleware logger: hands on to java.util.logging.
package com.taobao.middleware.logger;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger delegate;

    public Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void warn(String message, Object... args) {
        Throwable cause = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            cause = (Throwable) args[args.length - 1];
        }
        delegate.log(Level.WARNING, message, cause);
    }

    public void error(String errorCode, String message, Throwable t) {
        delegate.log(Level.SEVERE, errorCode + " " + message, t);
    }
}
