package com.fenlaro.factory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Asks Android for the permissions in the extra REQUEST_PERMISSION_KEY and returns the answer as
 * its result. Nothing to ask, or an empty answer (the dialog was dismissed), gives RESULT_CANCELED.
 */
public class RequestPermissionActivity extends Activity
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		String[] permissions = getIntent( ).getStringArrayExtra( Constants.REQUEST_PERMISSION_KEY );
		if ( permissions == null || permissions.length == 0 )
		{
			setResult( RESULT_CANCELED );
			finish( );
		}
		else
		{
			ActivityCompat.requestPermissions( this, permissions, 1 );
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		if ( grantResults.length == 0 )
		{
			setResult( RESULT_CANCELED );
		}
		else
		{
			Intent data = new Intent( );
			data.putExtra( Constants.RETURN_REQUEST_PERMISSIONS_KEY, permissions );
			data.putExtra( Constants.RETURN_REQUEST_GRANT_RESULTS_KEY, grantResults );
			setResult( RESULT_OK, data );
		}
		finish( );
	}
}
