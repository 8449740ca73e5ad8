// Stand-in for the Play Store's billing service on the Robolectric device: a catalogue that a test
// or run fills, the purchases it holds, a purchase screen and consumption. A purchase is unpaid
// (the screen answers RESULT_CANCELED) unless a test's own call sets the store to pay.
package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Serves billing calls from an in-memory catalogue and owned-purchase map: getBuyIntent keeps one
 * pending purchase, finishPurchase turns it into an owned, signed purchase only after
 * setPays(true), and consumePurchase removes it by its token.
 */
public class PlayStore extends IInAppBillingService.Stub {
	static final int OK = 0, ERROR = 6, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8, BILLING_UNAVAILABLE = 3;

	final Context mContext;
	final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
	/** purchase token -> purchase data */
	final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	boolean mPays;
	boolean mFailing;
	JSONObject mPending;

	PlayStore(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String type, String title, String price) throws JSONException {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title).put("price", price));
	}

	/** Only a test's own call makes the purchase screen take payment. */
	public void setPays(boolean pays) {
		mPays = pays;
	}

	/** While failing, every query answers ERROR. */
	public void setFailing(boolean failing) {
		mFailing = failing;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = mCatalogue.get(sku);
			if (product != null && type.equals(product.optString("type"))) details.add(product.toString());
		}
		result.putInt("RESPONSE_CODE", mFailing ? ERROR : OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		JSONObject product = mCatalogue.get(sku);
		if (product == null || !type.equals(product.optString("type"))) {
			result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return result;
		}
		try {
			mPending = new JSONObject().put("packageName", packageName).put("productId", sku).put("type", type)
					.put("developerPayload", developerPayload);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		result.putInt("RESPONSE_CODE", OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	/**
	 * Closes the purchase screen that the activity opened and hands its result to the activity:
	 * RESULT_OK with the signed purchase when the store pays, RESULT_CANCELED otherwise.
	 */
	public synchronized void finishPurchase(Activity activity) throws Exception {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (!mPays || mPending == null) {
			shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
			return;
		}
		JSONObject purchase = mPending;
		mPending = null;
		String token = UUID.randomUUID().toString();
		purchase.put("orderId", "order." + token).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("purchaseToken", token);
		mOwned.put(token, purchase);
		Intent data = new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
	}

	/**
	 * The signature is a plain SHA-256 digest of the data, Base64-encoded, unlike the Play Store,
	 * which signs purchase data with its RSA key.
	 */
	static String sign(String data) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			if (!type.equals(purchase.optString("type"))) continue;
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			try {
				signatures.add(sign(purchase.toString()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		result.putInt("RESPONSE_CODE", mFailing ? ERROR : OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
