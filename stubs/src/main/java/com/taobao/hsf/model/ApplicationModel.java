// Stand-in for the host framework's application model: an application by name.
package com.taobao.hsf.model;

public class ApplicationModel {

    private final String name;

    public ApplicationModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
