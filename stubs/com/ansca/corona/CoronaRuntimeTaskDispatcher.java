// Stand-in of Corona's CoronaRuntimeTaskDispatcher (runs tasks later with the runtime) for this project.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final LuaState L;

    public CoronaRuntimeTaskDispatcher(LuaState L) {
        this.L = L;
    }

    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(() -> task.executeUsing(CoronaRuntimeProvider.getRuntimeByLuaState(L)));
    }
}
