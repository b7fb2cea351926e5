// Stand-in for the host framework's config: reads system properties.
package com.taobao.hsf.configuration;

public class Config {

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null || value.trim().length() == 0 ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public String getString(String key) {
        return System.getProperty(key);
    }
}
