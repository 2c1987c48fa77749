/* Stand-in for the Smaato ad SDK (not rebuilt here): initialisation only records its settings. */
package com.smaato.sdk.core;

import android.app.Application;

public class SmaatoSdk {
    private static Config config;
    private static String publisherId;

    public static void init(Application application, Config config, String publisherId) {
        SmaatoSdk.config = config;
        SmaatoSdk.publisherId = publisherId;
    }
}
