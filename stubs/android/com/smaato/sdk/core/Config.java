/* Stand-in for the Smaato ad SDK (not rebuilt here): initialisation only records its settings. */
package com.smaato.sdk.core;

import com.smaato.sdk.core.log.LogLevel;

public class Config {
    LogLevel logLevel = LogLevel.INFO;
    boolean httpsOnly;

    public static ConfigBuilder builder() {
        return new ConfigBuilder();
    }

    public static class ConfigBuilder {
        private final Config config = new Config();

        public ConfigBuilder setLogLevel(LogLevel logLevel) {
            config.logLevel = logLevel;
            return this;
        }

        public ConfigBuilder setHttpsOnly(boolean httpsOnly) {
            config.httpsOnly = httpsOnly;
            return this;
        }

        public Config build() {
            return config;
        }
    }
}
