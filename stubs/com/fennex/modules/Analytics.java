// Stand-in for the engine's Analytics holder (com.fennex.modules, outside code that no registry
// serves): only the static field that the app sets.
package com.fennex.modules;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    public static FirebaseAnalytics mFirebaseAnalytics;
}
