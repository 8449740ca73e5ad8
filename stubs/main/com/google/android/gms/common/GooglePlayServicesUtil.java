// Stand-in for Google Play services' GooglePlayServicesUtil, which is not served on Maven Central:
// the device it runs on always has Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
