/*
 * Holds the App instance and returns it as the graph's Application.
 */
package com.valneza.di.module;

import android.app.Application;

import com.valneza.App;

public class AppModule {

    private final App app;

    public AppModule(App app) {
        this.app = app;
    }

    Application provideApplication() {
        return app;
    }
}
