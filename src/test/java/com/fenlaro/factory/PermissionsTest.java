/*
 * Tests the permission calls of the com.fenlaro.factory Lua module through ExampleHost, whose pump
 * grants every permission asked through the system dialog. A Lua listener records each event as a
 * string, and the tests compare those strings. One test drives RequestPermissionActivity directly
 * to show that a dismissed dialog cancels.
 */
package com.fenlaro.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenlaro.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith( RobolectricTestRunner.class )
public class PermissionsTest
{
	/**
	 * Loads the module into the global m.
	 */
	private static final String REQUIRE = "m = require 'com.fenlaro.factory' ";
	// Keeps each event as a line: name, isError, then permission=granted for each result.
	private static final String LISTEN = "events = {} function listen(e) local s = e.name .. ' ' .. tostring(e.isError) "
		+ "for _, r in ipairs(e.results or {}) do s = s .. ' ' .. r.permission .. '=' .. tostring(r.granted) end "
		+ "events[#events + 1] = s end ";

	@Test
	public void isPermissionGrantedIsTrueOnlyForAGrantedString()
	{
		ExampleHost host = ExampleHost.start( );
		shadowOf( RuntimeEnvironment.getApplication( ) ).grantPermissions( "android.permission.CAMERA" );
		// Only the granted string gives true. A table argument gives false rather than an error.
		assertArrayEquals( new Object[] { true, false, false }, host.run( REQUIRE
			+ "return m.isPermissionGranted('android.permission.CAMERA'), "
			+ "m.isPermissionGranted('android.permission.READ_CONTACTS'), m.isPermissionGranted({})" ) );
	}

	@Test
	public void shouldShowRequestPermissionRationaleGivesTheSystemsAnswer()
	{
		ExampleHost host = ExampleHost.start( );
		shadowOf( RuntimeEnvironment.getApplication( ).getPackageManager( ) )
			.setShouldShowRequestPermissionRationale( "android.permission.READ_SMS", true );
		assertArrayEquals( new Object[] { true, false }, host.run( REQUIRE
			+ "return m.shouldShowRequestPermissionRationale('android.permission.READ_SMS'), "
			+ "m.shouldShowRequestPermissionRationale('android.permission.SEND_SMS')" ) );
	}

	@Test
	public void requestPermissionReportsEachPermissionAfterTheCallReturned()
	{
		ExampleHost host = ExampleHost.start( );
		// No event is recorded while the chunk runs, because the answers arrive when run pumps
		// after it. Both a single string and a table of two names are accepted, and the call
		// without a listener still asks.
		assertArrayEquals( new Object[] { 0.0 }, host.run( REQUIRE + LISTEN
			+ "m.requestPermission('android.permission.RECORD_AUDIO', listen) "
			+ "m.requestPermission({'android.permission.READ_CALENDAR', 'android.permission.WRITE_CALENDAR'}, listen) "
			+ "m.requestPermission('android.permission.BODY_SENSORS') "
			+ "return #events" ) );
		// The second run reads the events: isError is false and each permission is granted, in the
		// order asked. BODY_SENSORS is granted although no listener was given.
		assertArrayEquals( new Object[] { 2.0, "requestPermission false android.permission.RECORD_AUDIO=true",
			"requestPermission false android.permission.READ_CALENDAR=true android.permission.WRITE_CALENDAR=true", true },
			host.run( "return #events, events[1], events[2], m.isPermissionGranted('android.permission.BODY_SENSORS')" ) );
	}

	@Test
	public void requestPermissionWithNothingToAskGivesAnError()
	{
		ExampleHost host = ExampleHost.start( );
		// A value that is neither a string nor a table, and an empty table, both count as nothing
		// to ask.
		host.run( REQUIRE + LISTEN + "m.requestPermission(true, listen) m.requestPermission({}, listen)" );
		// Each of these error events has isError true and no results.
		assertArrayEquals( new Object[] { "requestPermission true", "requestPermission true" },
			host.run( "return events[1], events[2]" ) );
	}

	@Test
	public void aDismissedDialogCancels()
	{
		Intent intent = new Intent( RuntimeEnvironment.getApplication( ), RequestPermissionActivity.class )
			.putExtra( Constants.REQUEST_PERMISSION_KEY, new String[] { "android.permission.CAMERA" } );
		Activity activity = Robolectric.buildActivity( RequestPermissionActivity.class, intent ).setup( ).get( );
		ShadowActivity shadow = shadowOf( activity );
		// A null result reaches onRequestPermissionsResult as empty arrays, which is the answer of
		// a dismissed dialog.
		shadow.internalCallDispatchActivityResult( "@android:requestPermissions:",
			shadow.getLastRequestedPermission( ).requestCode, Activity.RESULT_CANCELED, null );
		assertEquals( Activity.RESULT_CANCELED, shadow.getResultCode( ) );
		assertTrue( activity.isFinishing( ) );
	}

	@Test
	public void robotiumsModuleIsEmpty()
	{
		// next returns nil for a table with no entries.
		assertArrayEquals( new Object[] { "table", null },
			ExampleHost.start( ).run( "local r = require 'com.fenlaro.factory.robotium' return type(r), next(r)" ) );
	}
}
