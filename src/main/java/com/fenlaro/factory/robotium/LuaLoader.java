/*
 * Registers an empty Lua module under the name that require passes, so loading succeeds while
 * exposing no functions.
 */
package com.fenlaro.factory.robotium;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction
{
	@Override
	public int invoke( LuaState luaState )
	{
		NamedJavaFunction[] funcs = {};
		luaState.register( luaState.toString( 1 ), funcs );

		return 1;
	}

}
