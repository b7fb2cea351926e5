// Stand-in for the host framework's current application holder: one per thread.
package com.taobao.hsf.model;

public class ApplicationModelFactory {

    private static final ThreadLocal<ApplicationModel> CURRENT = new ThreadLocal<ApplicationModel>();

    public static void setCurrentApplication(ApplicationModel applicationModel) {
        CURRENT.set(applicationModel);
    }

    public static ApplicationModel getCurrentApplication() {
        return CURRENT.get();
    }
}
