// Stand-in of Corona's CoronaRuntimeProvider (finds the runtime of a Lua state) for this project.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.Map;
import java.util.HashMap;

public class CoronaRuntimeProvider {
    static final Map<LuaState, CoronaRuntime> runtimes = new HashMap<>();

    public static CoronaRuntime getRuntimeByLuaState(LuaState L) {
        return runtimes.get(L);
    }
}
