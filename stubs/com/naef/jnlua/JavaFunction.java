// Stand-in of JNLua's JavaFunction (a Java function callable from Lua) for this project.
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState L);
}
