/*
 * Exposes the inject contract and a factory that builds the implementation around the given App
 * through AppModule.
 */
package com.valneza.di.component;

import com.valneza.App;
import com.valneza.di.AppInjector;
import com.valneza.di.module.AppModule;

public interface AppComponent extends AppInjector {
    final class Factory {
        public static AppComponent create(App app) {
            return AppComponentImpl.builder().setAppModule(new AppModule(app)).build();
        }
    }
}
