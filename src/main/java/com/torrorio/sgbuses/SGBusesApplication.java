/*
 * Application subclass built on MultiDexApplication. On process start it initializes the Smaato ad
 * SDK with error-only logging and HTTPS-only traffic, before any activity runs; the other
 * overrides only call through.
 */
package com.torrorio.sgbuses;

import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.log.LogLevel;

public class SGBusesApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        SmaatoSdk.init(this, Config.builder()
                .setLogLevel(LogLevel.ERROR)
                .setHttpsOnly(true)
                .build(), "YOUR_SMAATO_PUBLISHER_ID");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
}
