package com.galvevik.vera;

import android.app.Application;
import android.content.Context;

import com.galvevik.vera.utils.notifications.NotificationsDispatcher;

/**
 * The application that the manifest names. It keeps the application context for the classes that
 * have none of their own, and starts the notifications dispatcher.
 */
public class App extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        NotificationsDispatcher.initialize();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
