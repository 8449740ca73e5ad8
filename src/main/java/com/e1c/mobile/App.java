package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The launcher activity. The other classes reach it through sActivity while it lives; mIsActive
 * tells whether it is in the foreground.
 */
public class App extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before the first and after the last.
	 */
	static App sActivity;
	boolean mIsActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		// A notification that launched the app is stored for native code to pick up.
		PushNotificationService.processStartingIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PushNotificationService.processNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
	}

	@Override
	protected void onPause() {
		mIsActive = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase screen's result goes back to the billing helper that launched it.
		IabHelper helper = IabHelper.sPurchaseHelper;
		// When no purchase is pending or the helper does not claim the request code, the result
		// gets the default handling.
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Telephony receivers are released while sActivity is still set; AppTest expects the
		// receiver count back to its earlier value after destroy.
		TelephonyToolsImpl.cleanUp();
		sActivity = null;
		super.onDestroy();
	}

	/**
	 * A view without a ViewGroup parent is left as it is.
	 */
	static void removeViewWithFocus(View aView) {
		ViewParent parent = aView.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(aView);
		}
	}

	/**
	 * Takes the focus away from aView; true when it had it and lost it.
	 */
	static boolean resetFocus(View aView) {
		if (!aView.hasFocus()) {
			return false;
		}
		aView.clearFocus();
		// clearFocus can give the focus straight back to this view when it is the first focusable
		// one, so the focus is checked again.
		return !aView.hasFocus();
	}
}
