// Stand-in of Corona's CoronaActivity (the activity running Lua) for this project.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class CoronaActivity extends Activity {
    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    CoronaRuntime runtime;
    private final HashMap<Integer, OnActivityResultHandler> handlers = new HashMap<>();
    private int nextRequestCode = 1;

    /**
     * Unlike Corona's activity, which starts the Lua runtime, onCreate only records this activity.
     * runtime stays null until a CoronaRuntime is built with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
    }

    public Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        handlers.put(nextRequestCode, handler);
        return nextRequestCode++;
    }

    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        handlers.values().remove(handler);
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnActivityResultHandler handler = handlers.get(requestCode);
        if (handler != null) handler.onHandleActivityResult(this, requestCode, resultCode, data);
    }
}
