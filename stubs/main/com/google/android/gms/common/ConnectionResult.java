// Stand-in for Google Play services' ConnectionResult, which is not served on Maven Central.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
