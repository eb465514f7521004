/*
 * Exposes Android runtime permission checks and requests to Lua as a module of three functions.
 * isPermissionGranted and shouldShowRequestPermissionRationale answer at once from the platform.
 * requestPermission starts RequestPermissionActivity and returns nothing to Lua. The activity
 * result comes back through a one-shot handler registered on the Corona activity. That handler
 * passes the result to RequestPermissionRuntimeTask through the dispatcher created in invoke, so
 * invoke must run before any requestPermission call.
 */
package com.fenlaro.factory;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction
{

	private CoronaRuntimeTaskDispatcher mDispatcher;
	private int mRequestCode = -1;

	@Override
	public int invoke( LuaState L )
	{
		// The dispatcher is bound to this Lua state, and every later permission result is
		// delivered through it.
		mDispatcher = new CoronaRuntimeTaskDispatcher( L );

		// Register the Lua interface
		NamedJavaFunction[] funs = {
				new IsPermissionGrantedWrapper(),
				new ShouldShowRequestPermissionRationaleWrapper(),
				new RequestPermissionWrapper() };
		// Argument 1 is the module name passed by require; register leaves the module table on the
		// stack, and returning 1 hands it back.
		L.register( L.toString( 1 ), funs );

		return 1;
	}

	private class IsPermissionGrantedWrapper implements NamedJavaFunction
	{

		@Override
		public String getName()
		{
			return "isPermissionGranted";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			boolean result = false;
			// Any non-string argument, including nil, yields false without asking the platform.
			if ( luaState.isString( 1 ) )
			{
				String permission = luaState.toString( 1 );
				if ( ContextCompat.checkSelfPermission(
							CoronaEnvironment.getApplicationContext( ),
							permission ) == PermissionChecker.PERMISSION_GRANTED )
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			luaState.pushBoolean( result );
			return 1;
		}

	}

	private class ShouldShowRequestPermissionRationaleWrapper implements NamedJavaFunction
	{

		@Override
		public String getName()
		{
			return "shouldShowRequestPermissionRationale";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			boolean result = false;
			if ( luaState.isString( 1 ) )
			{
				String permission = luaState.toString( 1 );
				CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity( );
				result = ActivityCompat.shouldShowRequestPermissionRationale( coronaActivity, permission );
			}
			luaState.pushBoolean( result );
			return 1;
		}

	}

	private class RequestPermissionWrapper implements NamedJavaFunction
	{

		@Override
		public String getName()
		{
			return "requestPermission";
		}

		@Override
		public int invoke( LuaState luaState )
		{
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity( );
			String[] permissions = null;
			// A single string becomes a one-element array, while a table is read as a Lua sequence
			// from index 1 to its length, so {"a","b"} gives ["a","b"]; any other argument leaves
			// permissions null.
			if ( luaState.isString( 1 ) )
			{
				permissions = new String[1];
				permissions[0] = luaState.toString( 1 );
			}
			else if ( luaState.isTable( 1 ) )
			{
				int len = luaState.length(1);
				permissions = new String[len];
				for (int i = 0; i < len; ++i) {
					luaState.rawGet(1, i + 1);
					permissions[i] = luaState.toString(-1);
					luaState.pop(1);
				}
			}
			// -2 marks that no listener was given, and the result task skips dispatch for it.
			int listener = -2;
			if ( CoronaLua.isListener( luaState, 2, "requestPermission" ) )
			{
				listener = CoronaLua.newRef( luaState, 2 );
			}
			Intent intent = new Intent( activity, RequestPermissionActivity.class );
			intent.putExtra( Constants.REQUEST_PERMISSION_KEY, permissions );
			final int finalListener = listener;
			mRequestCode = activity.registerActivityResultHandler( new CoronaActivity.OnActivityResultHandler( )
			{
				@Override
				public void onHandleActivityResult( CoronaActivity activity, int requestCode, int resultCode, Intent data )
				{
					mDispatcher.send( new RequestPermissionRuntimeTask( resultCode, data, finalListener ) );
					activity.unregisterActivityResultHandler( this );
				}
			} );
			activity.startActivityForResult( intent, mRequestCode );
			return 0;
		}
	}
}
