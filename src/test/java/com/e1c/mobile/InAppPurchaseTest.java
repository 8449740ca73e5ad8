/*
 * Runs InAppPurchaseManagerImpl against a PlayStore set up by Device.setUp and checks what reaches
 * native code: setup, product queries, a declined and then a paid purchase, restoring owned
 * purchases after preferences are wiped, consuming, and a failing store. Work completes on other
 * threads and through the main looper, so await idles the looper until the expected number of
 * calls has been recorded.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	App app;

	@Before
	public void setUp() {
		NativeCore.reset();
		// A fresh activity for each test puts App.sActivity and its onActivityResult routing in
		// place.
		app = Robolectric.buildActivity(App.class).setup().get();
	}

	/** Runs the main looper until native has seen count calls of that name. */
	static NativeCore.Call await(String name, int count) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s, before the assert fails and shows the count
		// reached.
		for (int i = 0; i < 500 && NativeCore.calls(name).size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(name, count, NativeCore.calls(name).size());
		return NativeCore.last(name);
	}

	@Test
	public void purchasesGoThroughTheStore() throws Exception {
		PlayStore store = Device.setUp();
		store.addProduct("coins", "inapp", "Coins (My App)", "1.00");
		store.addProduct("club", "subs", "Club (My App)", "2.00");
		InAppPurchaseManagerImpl m = InAppPurchaseManagerImpl.getInstance(1);
		// Setup ends with the first NativeTaskFinish, and each finished task adds one, so the
		// later waits ask for 2, 3 and 4.
		await("NativeTaskFinish", 1);
		assertTrue(m.purchasesSupported());
		assertTrue(m.connectedToInternet());

		m.queryPurchasesList(new String[] {"coins", "club"});
		await("NativeTaskFinish", 2);
		m.getPurchasesList(false, new String[] {"coins", "club", "gone"});
		// The unknown "gone" SKU is left out, and the titles come back without the parenthesized
		// app name.
		assertEquals("[coins:Coins, club:Club]", NativeCore.last("NativeQueryPurchases").args[1].toString());

		assertTrue(m.queryPurchaseProcess("coins"));
		// Without setPays the store does not complete payment, so native gets false and nothing is
		// owned.
		store.finishPurchase(app);
		assertEquals(false, NativeCore.last("NativeFinishPurchase").args[1]);
		assertFalse(m.purchaseIsByed("coins"));

		store.setPays(true);
		assertTrue(m.queryPurchaseProcess("coins"));
		store.finishPurchase(app);
		NativeCore.Call bought = NativeCore.last("NativeFinishPurchase");
		assertEquals(true, bought.args[1]);
		assertEquals("coins", bought.args[2]);
		assertTrue(bought.args[3].toString(), bought.args[3].toString().matches("\\{.*\"productId\":\"coins\".*\\}\\S+"));
		assertTrue(m.purchaseIsByed("coins"));
		m.getPurchasesList(true, new String[] {"coins", "club"});
		// The bought coins are now left out of the list, and only club remains.
		assertEquals("[club:Club]", NativeCore.last("NativeQueryPurchases").args[1].toString());

		assertFalse(m.queryPurchaseProcess("gone"));
		assertEquals("NativeFinishPurchase(1, false, gone, Unknown SKU)", NativeCore.last("NativeFinishPurchase").toString());

		// a fresh install learns what it owns from the store
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
		m.queryOwnedPurchasesList();
		await("NativeTaskFinish", 3);
		assertTrue(m.purchaseIsByed("coins"));

		assertTrue(m.queryConsumeProcess("coins"));
		assertEquals(true, await("NativeFinishConsume", 1).args[1]);
		assertFalse(m.purchaseIsByed("coins"));
		// A second consume of the same product is refused because it is no longer owned.
		assertFalse(m.queryConsumeProcess("coins"));

		// Even when the store fails, the task still finishes, as the fourth NativeTaskFinish
		// shows.
		store.setFailing(true);
		m.queryOwnedPurchasesList();
		await("NativeTaskFinish", 4);
		m.dispose();
	}

	@Test
	public void withoutAStoreSetupStillFinishes() throws Exception {
		// Without Device.setUp there is no store, yet setup still finishes once and reports that
		// purchases are unsupported.
		InAppPurchaseManagerImpl m = InAppPurchaseManagerImpl.getInstance(2);
		await("NativeTaskFinish", 1);
		assertFalse(m.purchasesSupported());
	}
}
