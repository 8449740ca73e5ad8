// Device set-up for the Robolectric device: gives what a phone has and the JVM lacks. Android's own
// host name verifier, an SMS service, and the Play Store's billing service (PlayStore) bound for
// the billing action.
package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;

import com.android.internal.telephony.ISms;
import com.android.okhttp.internal.tls.OkHostnameVerifier;

import java.lang.reflect.Proxy;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public class Device {
	public static PlayStore setUp() {
		Application app = RuntimeEnvironment.getApplication();
		HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);

		final Binder smsBinder = new Binder();
		IInterface sms = (IInterface) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (method.getName().equals("asBinder")) return smsBinder;
					if (type == int.class) return 1;
					if (type == boolean.class) return false;
					if (type == long.class) return 0L;
					return null;
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);

		PlayStore store = new PlayStore(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", PlayStore.class.getName()), store);
		return store;
	}
}
