/*
 * Stores the application instance in a static field on creation, so classes without a Context can
 * reach system services and preferences; getContext returns null before onCreate has run.
 */
package com.example.administrator.mochaebike;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口: gives the singletons (location, preferences) their context.
 */
public class App extends Application {
    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Context getContext() {
        return app;
    }
}
