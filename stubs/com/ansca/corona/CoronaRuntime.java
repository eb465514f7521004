// Stand-in of Corona's CoronaRuntime (a running Lua state of an activity) for this project.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState L;

    public CoronaRuntime(CoronaActivity activity, LuaState L) {
        this.L = L;
        activity.runtime = this;
        CoronaRuntimeProvider.runtimes.put(L, this);
    }

    public LuaState getLuaState() {
        return L;
    }
}
