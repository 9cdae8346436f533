/*
 * Android Application subclass that stores itself as the static instance and resets the cold-start
 * flag. It also sets up logging and the Fresco image library, and registers an AppController for
 * activity lifecycle callbacks. AppCacheStore and the preference lookups go through getInstance(),
 * so they work only after onCreate has run.
 */
package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

import timber.log.Timber;

public class TermiusApplication extends Application {

    private static TermiusApplication instance;

    // True until the first activity starts.
    private static boolean coldStart = true;

    public static TermiusApplication getInstance() {
        return instance;
    }

    public static Context getTermiusAppContext() {
        // Throws NullPointerException if it is called before onCreate has set the instance.
        return instance.getApplicationContext();
    }

    public static boolean isColdStart() {
        return coldStart;
    }

    public static void setColdStart(boolean value) {
        coldStart = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        coldStart = true;
        // Planting only when no tree exists keeps a repeated onCreate from logging every line
        // twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        if (getApplicationInfo().nativeLibraryDir == null) {
            // No native library directory (the JVM host): Fresco runs on its Java code only.
            SoLoader.setInTestMode();
        }
        Fresco.initialize(this);
        registerActivityLifecycleCallbacks(new AppController());
    }
}
