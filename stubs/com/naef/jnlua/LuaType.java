// Stand-in of JNLua's LuaType (the Lua value types, in Lua's order) for this project.
package com.naef.jnlua;

public enum LuaType { NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD }
