/*
 * Intent extra keys: one carries the requested permissions to the request activity, and two read
 * its results back.
 */
package com.fenlaro.factory;

public class Constants
{
	protected static final String REQUEST_PERMISSION_KEY = "_REQUEST_PERMISSION";
	protected static final String RETURN_REQUEST_GRANT_RESULTS_KEY = "_RETURN_GRANT_RESULTS";
	protected static final String RETURN_REQUEST_PERMISSIONS_KEY = "_RETURN_PERMISSIONS";
}
