/*
 * Holds what IabHelper's queries read: product details and purchases, each in a map keyed by
 * product id and filled directly through the package-visible fields. Each nested class parses one
 * JSON string and also keeps the original text, and Purchase keeps its signature as well, so both
 * can be passed on unchanged.
 */
package com.e1c.mobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Products and purchases as the billing service reported them.
 */
public class IabInventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Map<String, SkuDetails> getSkuDetailsMap() {
		return mSkuMap;
	}

	/**
	 * Returns a new list, so changing it leaves the map alone; its order follows HashMap iteration
	 * and is not fixed.
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	/**
	 * One product of the store, read from its JSON.
	 */
	public static class SkuDetails {
		String mSku;
		String mType;
		String mTitle;
		String mJson;

		public SkuDetails(String aJson) throws JSONException {
			mJson = aJson;
			// Invalid JSON throws JSONException, while a missing field reads as an empty string
			// through optString rather than null.
			JSONObject o = new JSONObject(aJson);
			mSku = o.optString("productId");
			mType = o.optString("type");
			mTitle = o.optString("title");
		}

		public String getSku() { return mSku; }
		public String getType() { return mType; }
		public String getTitle() { return mTitle; }
		public void setTitle(String aTitle) { mTitle = aTitle; }
		public String getOriginalJson() { return mJson; }
	}

	/**
	 * One purchase, read from the purchase data JSON that the store signed.
	 */
	public static class Purchase {
		String mSku;
		String mDeveloperPayload;
		String mToken;
		String mJson;
		String mSignature;

		public Purchase(String aItemType, String aJson, String aSignature) throws JSONException {
			mJson = aJson;
			mSignature = aSignature;
			// The same rule holds here: a malformed purchase string throws, which IabHelper
			// reports as IABHELPER_BAD_RESPONSE.
			JSONObject o = new JSONObject(aJson);
			mSku = o.optString("productId");
			mDeveloperPayload = o.optString("developerPayload");
			mToken = o.optString("purchaseToken");
		}

		public String getSku() { return mSku; }
		public String getDeveloperPayload() { return mDeveloperPayload; }
		public String getToken() { return mToken; }
		public String getOriginalJson() { return mJson; }
		public String getSignature() { return mSignature; }
	}
}
