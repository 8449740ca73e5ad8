// The start on the Robolectric device (run by `mvn -q test-compile exec:exec`, outside surefire's
// includes): sets the device up, starts App as the launcher does and prints what reached the
// native side.
package com.e1c.mobile;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Device.setUp();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<App> controller = Robolectric.buildActivity(App.class, launch).create().start().resume();
		App app = controller.get();
		System.out.println("App runs: " + (App.sActivity == app) + ", active: " + app.mIsActive
				+ ", title: " + app.getTitle());
		System.out.println("Calls that reached the native side: " + NativeCore.calls.size());
		for (NativeCore.Call call : NativeCore.calls) System.out.println("  " + call);
	}
}
