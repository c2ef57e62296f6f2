/*
 * Main activity of the app. On creation it stores itself in a static field so other classes can
 * reach it, hands a FirebaseAnalytics instance to the Analytics module, and tags Crashlytics
 * reports with the build's release flag. The overrides supply the debug flag, the launcher icon
 * and a null URI for any file name.
 */
package com.galnetro.agenda;

import android.net.Uri;
import android.os.Bundle;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.Analytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Agenda extends GalnetroActivity {
    private static volatile Agenda instance;

    //
    // -----------------------------------------------------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------------------------------------------------
    //

    public static Agenda getInstance()
    {
        // Null until the first onCreate has run; after that it holds the most recently created
        // Agenda, and the field is volatile so other threads see the update.
        return instance;
    }

    //
    // -----------------------------------------------------------------------------------------------------------------
    // Activity Overloads
    // -----------------------------------------------------------------------------------------------------------------
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Save the instance in a global so that other classes can access it.
        instance = this;

        Analytics.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The value comes from BuildConfig.release and is set again on every creation of the
        // activity.
        crashlytics.setCustomKey("Release", BuildConfig.release);
    }

    @Override
    public Uri getUriFromFileName(String fileName) {
        // Always null, whatever the file name.
        return null;
    }

    @Override
    protected boolean isDebugInternal() {
        // GalnetroActivity.onCreate writes this value to the debug flag file that the static
        // isDebug methods read back.
        return BuildConfig.DEBUG;
    }

    @Override
    public int getSmallIcon() {
        // Launcher mipmap, supplied to the parent class for use as the small icon.
        return R.mipmap.ic_launcher;
    }
}
