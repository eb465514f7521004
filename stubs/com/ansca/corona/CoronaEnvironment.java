// Stand-in of Corona's CoronaEnvironment (the current activity and runtime listeners) for this project.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
    static CoronaActivity activity;
    private static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static Context getApplicationContext() {
        return activity.getApplicationContext();
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }

    // For the host, which calls their life-cycle events.
    public static List<CoronaRuntimeListener> getRuntimeListeners() {
        return listeners;
    }
}
