/*
 * Turns the package's launcher intent into running Robolectric activities. launch and follow share
 * one loop, so a chain of redirecting activities ends on the first one that starts nothing.
 */
package com.example.win.koo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and follows every activity it starts, the way the host
 * would, until one stays. Returns the activity the app lands on.
 */
public class Launcher {

    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return follow(intent);
    }

    /** Builds the activity the intent names, then each activity it starts in turn. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        while (intent != null) {
            // The intent must name an explicit component; its class is loaded by name, and setup
            // takes it through create, start and resume.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling the main looper runs work posted during startup, so activities started from
            // posted code are caught too.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Null only when the first intent is null.
        return activity;
    }
}
