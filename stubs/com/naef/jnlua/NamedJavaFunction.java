// Stand-in of JNLua's NamedJavaFunction (a Java function with its Lua name) for this project.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
