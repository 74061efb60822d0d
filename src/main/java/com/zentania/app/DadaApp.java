package com.zentania.app;

import android.app.Application;

import com.zentania.app.push.PushChannels;

/**
 * Application entry. Creates the notification channels on startup.
 */
public final class DadaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on each process start, before any activity, service or receiver is created.
        PushChannels.INSTANCE.ensure(this);
    }
}
