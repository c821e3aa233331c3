package com.valneza;

import com.valneza.ui.SplashActivity;

/**
 * Screens that code outside their packages starts by class.
 */
public final class Screens {
    public static final Class<?> launcherActivity = SplashActivity.class;
}
