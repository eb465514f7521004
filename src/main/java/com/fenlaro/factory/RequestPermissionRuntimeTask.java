/*
 * Turns a permission activity result into a "requestPermission" event for the stored Lua listener,
 * then releases that listener reference. With RESULT_OK the event has isError false and a results
 * array built from the intent's permission and grant-result extras; any other result code sends
 * only isError true.
 */
package com.fenlaro.factory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

public class RequestPermissionRuntimeTask implements CoronaRuntimeTask
{

	private int mResultCode;
	private int mListener;
	private Intent mIntent;

	public RequestPermissionRuntimeTask( int resultCode, Intent intent, int listener )
	{
		mResultCode = resultCode;
		mListener = listener;
		mIntent = intent;
	}

	@Override
	@SuppressWarnings( "deprecation" )
	public void executeUsing( CoronaRuntime runtime )
	{
		// requestPermission stores -2 when no listener was given; for -2 and for -1, nothing is
		// dispatched or freed.
		if ( mListener != -2 && mListener != -1 )
		{
			LuaState state = runtime.getLuaState( );
			try
			{
				CoronaLua.newEvent( state, "requestPermission" );

				if ( mResultCode == Activity.RESULT_OK )
				{
					state.pushBoolean( false );
					state.setField( -2, "isError" );

					state.newTable( );
					String[] permissions = mIntent.getExtras( ).getStringArray( Constants.RETURN_REQUEST_PERMISSIONS_KEY );
					int[] grantResults = mIntent.getExtras( ).getIntArray( Constants.RETURN_REQUEST_GRANT_RESULTS_KEY );
					// Entries pair by index, and PERMISSION_GRANTED is 0, so permissions ["a","b"]
					// with grant results [0,-1] give results[1] = {permission="a", granted=true}
					// and results[2] = {permission="b", granted=false}.
					for ( int i = 0; i < permissions.length; ++i )
					{
						state.newTable( );
						state.pushString( permissions[i] );
						state.setField( -2, "permission" );
						state.pushBoolean( grantResults[i] == PackageManager.PERMISSION_GRANTED );
						state.setField( -2, "granted" );

						state.rawSet( -2, i + 1 );
					}
					state.setField( -2, "results" );

					try
					{
						CoronaLua.dispatchEvent( state, mListener, 0 );
					}
					catch ( Exception ex )
					{
						ex.printStackTrace( );
						Log.v( "Corona", ex.getMessage( ) );
					}

				}
				else
				{
					state.pushBoolean( true );
					state.setField( -2, "isError" );

					try
					{
						CoronaLua.dispatchEvent( state, mListener, 0 );
					}
					catch ( Exception ex )
					{
						Log.v( "Corona", ex.getMessage( ) );
					}
				}
			}
			catch ( Exception ex )
			{
				ex.printStackTrace( );
			}
			// This runs even after a caught exception, so each listener reference is freed once
			// its single result is handled.
			CoronaLua.deleteRef( state, mListener );
		}
	}
}
