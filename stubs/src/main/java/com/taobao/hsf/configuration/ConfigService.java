// Stand-in for the host framework's config service: one config read from system properties.
package com.taobao.hsf.configuration;

public class ConfigService {

    private final Config config = new Config();

    public Config getConfig() {
        return config;
    }
}
