/* Stand-in for the Smaato ad SDK (not rebuilt here): initialisation only records its settings. */
package com.smaato.sdk.core.log;

public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR
}
