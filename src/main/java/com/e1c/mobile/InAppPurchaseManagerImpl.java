/*
 * Connects the native side to Google Play in-app billing through IabHelper, and keeps a local
 * cache in the app's private SharedPreferences. Each SKU's details JSON is stored under the SKU
 * itself, and each owned purchase's JSON under the SKU plus "Owned". The constructor starts an
 * asynchronous setup. queryPurchasesList fills the details cache that getPurchasesList and
 * queryPurchaseProcess read. queryOwnedPurchasesList fills the ownership entries that
 * purchaseIsByed and queryConsumeProcess read. Every asynchronous outcome is reported through a
 * static JNI callback that receives the stored native handle, so the native side waits for a
 * callback after each query.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class InAppPurchaseManagerImpl {

	/**
	 * Handle of the native peer, passed back in every JNI callback; it is set once in the
	 * constructor.
	 */
	private long mNativeClass;
	/**
	 * Request code given to launchPurchaseFlow for the purchase activity.
	 */
	static final int REQUEST_PURCHASE_FLOW = 3000;
	private IabHelper mHelper;
	/**
	 * Written only by the setup listener, so it reads false until setup has finished.
	 */
	private boolean mPurchasesSupported = false;
	/**
	 * Payload of the most recent purchase request; only a purchase that carries this exact value
	 * passes verifyDeveloperPayload.
	 */
	private String mPayLoadString;

	// JNI calls
	static native void NativeTaskFinish(long aNativeObject);
	/**
	 * Receives the filtered details array, which may be empty.
	 */
	static native void NativeQueryPurchases(long aNativeObject, IabInventory.SkuDetails[] aSkuDetails);
	/**
	 * On success aData is the purchase JSON followed directly by its signature; on failure it is
	 * the result message.
	 */
	static native void NativeFinishPurchase(long aNativeObject, boolean aResult, String aSku, String aData); 
	static native void NativeFinishConsume(long aNativeObject, boolean aResult);

	public InAppPurchaseManagerImpl(long aNativeObject)
	{
		mNativeClass = aNativeObject;

		// App.sActivity must already be set, since the helper and every preferences lookup use it.
		mHelper = new IabHelper(App.sActivity);

		// Setup runs asynchronously, and the native side is told it has finished whether it
		// succeeded or failed.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// The null check reports purchases as unsupported when dispose ran before setup
				// completed.
				if (result.isSuccess() && mHelper != null) {
					mPurchasesSupported = true;
				}
				else {
					mPurchasesSupported = false;
				}
				NativeTaskFinish (mNativeClass);
			}
		});       
	}

	/**
	 * Returns null when Play services are not available, so the native caller has to handle a
	 * missing manager.
	 */
	public static InAppPurchaseManagerImpl getInstance(long aNativeObject)
	{
		// Purchases are available only when Google Play services are available.
		return ( GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.sActivity) == ConnectionResult.SUCCESS ) ? 
				new InAppPurchaseManagerImpl(aNativeObject):null;			
	}

	/**
	 * Calling it again only reassigns null, because the helper reference is cleared after the
	 * first call.
	 */
	public void dispose ()
	{
		if(mHelper != null )
		{
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * Returns true only when there is an active network and it reports connected; no active
	 * network gives false.
	 */
	public boolean connectedToInternet()
	{
		ConnectivityManager cm = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	public boolean purchasesSupported()
	{
		return mPurchasesSupported;
	}
	
	/**
	 * Ownership comes from the local cache alone: a missing entry, or one cleared to an empty
	 * string by a consume, means not owned.
	 */
	public boolean purchaseIsByed(String aSku)
	{
		SharedPreferences prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		return !prefs.getString(aSku+"Owned", "").equals("");
	}

	/**
	 * Builds the list only from cached details JSON; SKUs with no cached entry, or whose JSON
	 * fails to parse, are skipped.
	 */
	public void getPurchasesList(boolean aAvaliableOnly, String[] aValue)
	{
		SharedPreferences prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		
		List<IabInventory.SkuDetails> avaliablePurchases = new ArrayList<IabInventory.SkuDetails>();

		for (String sku : aValue) 
		{
			String tmp = prefs.getString(sku, "");
			boolean avaliable = true; 
			// with aAvaliableOnly set, only items not owned yet are available
			if (aAvaliableOnly) {
				// For example, with aAvaliableOnly true, a SKU "gold" whose "goldOwned" entry is
				// non-empty is left out.
				avaliable = prefs.getString(sku+"Owned", "").equals("");
			}

			IabInventory.SkuDetails skuDetails = null;
			try
			{
				if (!tmp.equals("") && avaliable)
				{
					skuDetails = new IabInventory.SkuDetails(tmp);
					// The display title has the bracketed suffix removed by
					// removeAppNameFromTitle.
					skuDetails.setTitle(removeAppNameFromTitle(skuDetails.getTitle()));
					avaliablePurchases.add(skuDetails);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// The array is sized to the list and sent even when it is empty, so native always gets its
		// callback.
		IabInventory.SkuDetails[] purchases = new IabInventory.SkuDetails[avaliablePurchases.size()];
		purchases = avaliablePurchases.toArray(purchases);
		NativeQueryPurchases(mNativeClass, purchases);
	}

	/**
	 * The same SKU list is passed for both lookups that queryInventoryAsync takes. The details
	 * arrive in mGotPurchasesListListener, which caches them.
	 */
	public void queryPurchasesList(String[] aValue)
	{
		// Copies into a mutable list instead of passing the fixed-size Arrays.asList view.
		List<String> allItems = new ArrayList<String>(Arrays.asList(aValue));
		
		mHelper.queryInventoryAsync(true, allItems, allItems, mGotPurchasesListListener);
	}

	public void queryOwnedPurchasesList()
	{
		// Passing false asks for owned purchases only, without item details.
		mHelper.queryInventoryAsync(false, null, null, mGotOwnedPurchasesListListener);
	}

	/**
	 * Returns true when a cached details entry exists. An unknown SKU returns false and still
	 * reports failure to native through the purchase listener.
	 */
	public boolean queryPurchaseProcess(String aSku) 
	{
		// a new payload is generated for each purchase request
		mPayLoadString = getRandomString(10);
		
		SharedPreferences prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String tmp = prefs.getString(aSku, "");
		IabInventory.SkuDetails skuDetails = null;
		boolean result = false;
		
		if (!tmp.equals(""))
		{
			try
			{
				skuDetails = new IabInventory.SkuDetails(tmp);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// The cached type chooses the item type for the purchase flow. A type other than
			// "inapp" or "subs" launches nothing, but result is still set to true.
			if (skuDetails.getType().equals("inapp"))
			{
				mHelper.launchPurchaseFlow(App.sActivity, aSku, "inapp",
					REQUEST_PURCHASE_FLOW, mPurchaseFinishedListener, mPayLoadString);
			}
			else if (skuDetails.getType().equals("subs"))
			{
				mHelper.launchPurchaseFlow(App.sActivity, aSku, "subs",
						REQUEST_PURCHASE_FLOW, mPurchaseFinishedListener, mPayLoadString);
			}
			result = true;
		}
		else
		{
			// A failure with code -1000 goes through the normal listener, so native receives
			// NativeFinishPurchase carrying the message "Unknown SKU".
			IabResult response = new IabResult(-1000, "Unknown SKU");
			mPurchaseFinishedListener.onIabPurchaseFinished(response, aSku, null);
		}
		return result;
	}

	/**
	 * Consumes using the cached owned JSON. It returns false, with no callback, when the cache
	 * shows the SKU as not owned.
	 */
	public boolean queryConsumeProcess(String aSku) 
	{
		SharedPreferences prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String tmp = prefs.getString(aSku+"Owned", "");
		
		if (!tmp.equals(""))
		{
			List<IabInventory.Purchase> purchases = new ArrayList<IabInventory.Purchase>();
			try
			{
				// The purchase is rebuilt from the cached JSON; the other constructor arguments
				// are empty strings.
				purchases.add(new IabInventory.Purchase("", tmp, ""));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Completion arrives in mConsumeFinishedListener, which clears the ownership entries.
			mHelper.consumeAsyncInternal(purchases, mConsumeFinishedListener);
			return true;
		}
		return false;
	}

	/**
	 * On success it caches each SKU's original details JSON under the SKU key. NativeTaskFinish
	 * runs in every case, so native is released even after a failed query.
	 */
	IabHelper.QueryInventoryFinishedListener mGotPurchasesListListener =
			new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				IabInventory inventory) {

			if (result.isSuccess() && inventory != null)
			{
				Collection<IabInventory.SkuDetails> skuDetails = inventory.getSkuDetailsMap().values();
				
				SharedPreferences.Editor prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
				for(IabInventory.SkuDetails skuDetail:skuDetails)
				{
					prefs.putString(skuDetail.getSku(), skuDetail.getOriginalJson());
				}
				// commit writes synchronously, so the cache is in place before native is notified.
				prefs.commit();
			}
			NativeTaskFinish(mNativeClass);
		}
	};

	/**
	 * Writes each owned purchase under its SKU plus "Owned". Entries for SKUs that are absent from
	 * the inventory are left untouched.
	 */
	IabHelper.QueryInventoryFinishedListener mGotOwnedPurchasesListListener =
			new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, IabInventory inventory) {

			List<IabInventory.Purchase> purchaseList = inventory.getAllPurchases();
			
			SharedPreferences.Editor prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
			for (IabInventory.Purchase pur: purchaseList) 
			{
				prefs.putString(pur.getSku()+"Owned", pur.getOriginalJson());
			}
			prefs.commit();
			NativeTaskFinish(mNativeClass);
		}
    };
	
	/**
	 * Success needs both a successful result and a matching payload. The ownership entry is
	 * committed before native hears of the purchase.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				String sku, IabInventory.Purchase  purchase) {

			boolean purchasingResult = false;

			if (result.isSuccess() && verifyDeveloperPayload(purchase)) 
			{
				purchasingResult = true;

				SharedPreferences.Editor prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
				prefs.putString(purchase.getSku()+"Owned", purchase.getOriginalJson());
				prefs.commit();
				
				NativeFinishPurchase(mNativeClass, purchasingResult, sku, purchase.getOriginalJson() + purchase.getSignature());
			}
			else 
			{
				NativeFinishPurchase(mNativeClass, purchasingResult, sku, result.getMessage());
			}
		}
    };

	/**
	 * Results are matched to purchases by index. Each success clears that SKU's ownership entry to
	 * an empty string, and consumeResult becomes true if at least one consume succeeded.
	 */
	IabHelper.OnConsumeMultiFinishedListener mConsumeFinishedListener =
    		new IabHelper.OnConsumeMultiFinishedListener() {

				public void onConsumeMultiFinished(
						List<IabInventory.Purchase> purchases,
				       	List<IabResult> results) {
					boolean consumeResult = false;
					int i = 0;
					IabInventory.Purchase tmpPur;
					 
					SharedPreferences.Editor prefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
					for (IabResult result : results)
					{
						if(result.isSuccess())
						{
							tmpPur = purchases.get(i);
							prefs.putString(tmpPur.getSku()+"Owned", "");
							consumeResult = true;
						}
						i++;
					}
					prefs.commit();

					NativeFinishConsume(mNativeClass, consumeResult);
				}
	};

	// Verify developer payload of a purchase
	boolean verifyDeveloperPayload(IabInventory.Purchase aPurchase) 
	{
		String payload = aPurchase.getDeveloperPayload();
		return mPayLoadString.equals(payload);
	}

	/**
	 * 36 symbols: the digits 0 to 9 followed by the lowercase letters a to z.
	 */
	private static char[] sSymbols;
	private final Random mRandom = new SecureRandom();

	static {
		// Filled once when the class loads, before any instance draws from it.
		StringBuilder tmp = new StringBuilder();
		for (char ch = '0'; ch <= '9'; ++ch)
			tmp.append(ch);
		for (char ch = 'a'; ch <= 'z'; ++ch)
			tmp.append(ch);
		sSymbols = tmp.toString().toCharArray();
	}

	/**
	 * Each character is drawn independently from sSymbols with SecureRandom; a length of 0 gives
	 * an empty string.
	 */
	public String getRandomString(int aLength) {
		char[] buf = new char[aLength];
		for (int idx = 0; idx < buf.length; ++idx)
			buf[idx] = sSymbols[mRandom.nextInt(sSymbols.length)];
		return new String(buf);
	}

	/**
	 * Cuts the title just before the character that precedes the last "(". For example, "Gold (My
	 * App)" has "(" at 5, so substrPos is 4 and the result is "Gold". With no "(" the position is
	 * -2 and the title is returned unchanged; a "(" at index 0 or 1 also leaves it unchanged.
	 */
	private String removeAppNameFromTitle(String aTitle) 
	{
		int substrPos = aTitle.lastIndexOf("(")-1;
		if (substrPos>0) {
			return aTitle.substring(0, substrPos);
		}
		return aTitle;
	}
}
