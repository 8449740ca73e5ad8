/*
 * Robolectric tests that drive App through its lifecycle and check what reaches native code
 * through the NativeCore recorder. A launch notification is stored, a later one is processed,
 * sActivity and mIsActive follow the lifecycle, and destroying the activity unregisters the
 * receivers that TelephonyToolsImpl added.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Before
	public void setUp() {
		// Reset before each test so that recorded calls and device state do not carry over.
		NativeCore.reset();
		Device.setUp();
	}

	static Intent notification(String text) {
		return new Intent(RuntimeEnvironment.getApplication(), App.class)
				.putExtra("text", text).putExtra("data", "d1").putExtra("base", "b1");
	}

	static int receivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
	}

	@Test
	public void lifeAndNotificationsReachNative() {
		ActivityController<App> c = Robolectric.buildActivity(App.class, notification("Hi")).setup();
		App app = c.get();
		assertSame(app, App.sActivity);
		assertTrue(app.mIsActive);
		assertEquals("[NativeStoreNotification(b1, Hi, d1, false)]", NativeCore.calls.toString());

		c.newIntent(notification("Again"));
		assertEquals("NativeProcessNotification(b1, Again, d1, false)", NativeCore.last("NativeProcessNotification").toString());

		// Counted relative to before, so receivers the activity registers itself do not matter;
		// one TelephonyToolsImpl adds two, and destroy removes them.
		int before = receivers();
		new TelephonyToolsImpl(7);
		assertEquals(before + 2, receivers());
		c.pause();
		assertFalse(app.mIsActive);
		c.stop().destroy();
		assertNull(App.sActivity);
		assertEquals(before, receivers());
		assertTrue(TelephonyToolsImpl.sTools.isEmpty());
	}

	@Test
	public void launchWithoutTextStoresNothing() {
		// A launch intent with empty text is not treated as a notification.
		Robolectric.buildActivity(App.class, notification("")).setup();
		assertTrue(NativeCore.calls.isEmpty());
	}
}
