/*
 * Binds to the Play Store billing service and wraps its calls. startSetup binds and reports
 * whether in-app billing is supported. queryInventoryAsync and consumeAsyncInternal run their
 * blocking service calls on a new thread and post the listener back through mHandler.
 * launchPurchaseFlow opens the buy screen, stores the purchase in progress in the mPurchasing
 * fields and sPurchaseHelper, and App.onActivityResult later routes the screen's result to
 * handleActivityResult. Every service call goes through service(), so a call made before the
 * connection arrives or after dispose fails as a RemoteException and becomes
 * IABHELPER_REMOTE_EXCEPTION.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3). Queries and consumes run on a worker
 * thread; every listener is called on the main thread.
 */
public class IabHelper {
	/**
	 * Passed to every service call, including the isBillingSupported check in startSetup.
	 */
	static final int API_VERSION = 3;
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, apart from the service's codes, so IabResult.isSuccess,
	 * which tests for 0, is false for each of them.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * queryInventoryAsync asks about both types, while startSetup checks support only for inapp.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	/**
	 * A non-empty value in a getPurchases reply means there are more pages; queryPurchases passes
	 * it back to fetch the next one.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * The helper whose purchase screen is open; App hands that screen's result to it.
	 */
	static IabHelper sPurchaseHelper;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, IabInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, String sku, IabInventory.Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<IabInventory.Purchase> purchases, List<IabResult> results);
	}

	/**
	 * The application context, so the binding does not keep an Activity alive.
	 */
	Context mContext;
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose; callers read it only through
	 * service().
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * These four fields are set together by launchPurchaseFlow and read by handleActivityResult; a
	 * second launch overwrites the first, so only one flow is tracked at a time.
	 */
	int mRequestCode;
	String mPurchasingSku;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context aContext) {
		mContext = aContext.getApplicationContext();
	}

	/**
	 * The result comes later from onServiceConnected when binding succeeds, or at once with
	 * BILLING_UNAVAILABLE when bindService returns false; a later disconnect is not reported to
	 * the listener.
	 */
	public void startSetup(final OnIabSetupFinishedListener aListener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Default used when asInterface returns null, so the listener still gets a failing
				// result.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only 0 counts as success, so a service answer of 3 (billing unavailable) gives a
				// failed result that carries 3.
				aListener.onIabSetupFinished(new IabResult(response, "Billing setup: " + response));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// The explicit package limits binding to the Play Store's service; since API 21
		// bindService also rejects implicit intents.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			aListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * Can be called repeatedly because each step checks or clears its own field. Dropping
	 * mPurchaseListener makes handleActivityResult return false for a result that arrives later.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
		// The global hook is cleared only when this helper owns it, so disposing one helper does
		// not detach another helper's purchase.
		if (sPurchaseHelper == this) {
			sPurchaseHelper = null;
		}
	}

	/**
	 * Turns a missing connection into a RemoteException, so callers handle "not connected" on the
	 * same path as a failed remote call.
	 */
	IInAppBillingService service() throws RemoteException {
		if (mService == null) throw new RemoteException("Billing service not connected");
		return mService;
	}

	/**
	 * A null Bundle gives IABHELPER_BAD_RESPONSE, while a Bundle without RESPONSE_CODE counts as
	 * success because getInt defaults to 0.
	 */
	static int getResponseCode(Bundle aBundle) {
		return aBundle == null ? IABHELPER_BAD_RESPONSE : aBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
	}

	/**
	 * Purchases of both types and, when asked, the details of the given products. The inventory
	 * handed to the listener is never null; on failure it holds what was read before.
	 */
	public void queryInventoryAsync(final boolean aQuerySkuDetails, final List<String> aItemSkus,
			final List<String> aSubsSkus, final QueryInventoryFinishedListener aListener) {
		// A new thread per call; nothing stops two queries from running at once, and each one
		// fills its own inventory.
		new Thread(new Runnable() {
			public void run() {
				final IabInventory inventory = new IabInventory();
				int response;
				try {
					// Each stage runs only when the stage before returned 0. For example, if the
					// inapp query returns a non-zero code, subscriptions and details are skipped
					// and that code is reported.
					response = queryPurchases(inventory, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) response = queryPurchases(inventory, ITEM_TYPE_SUBS);
					if (response == BILLING_RESPONSE_RESULT_OK && aQuerySkuDetails) {
						response = querySkuDetails(inventory, ITEM_TYPE_INAPP, aItemSkus);
						if (response == BILLING_RESPONSE_RESULT_OK) response = querySkuDetails(inventory, ITEM_TYPE_SUBS, aSubsSkus);
					}
				} catch (RemoteException e) {
					// This also covers the not-connected case thrown by service().
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory query: " + response);
				// result and inventory are final locals, written only before this post, and are
				// handed across to the main thread.
				mHandler.post(new Runnable() {
					public void run() {
						aListener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through getPurchases: the first call passes a null token, and each reply's
	 * continuation token goes into the next call until a reply has none or an empty one. Returns
	 * the first non-zero response and leaves earlier pages in the inventory.
	 */
	int queryPurchases(IabInventory aInventory, String aItemType) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), aItemType, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Entry i of the data list is paired with entry i of the signature list. A reply
			// without a data list adds nothing.
			for (int i = 0; data != null && i < data.size(); ++i) {
				IabInventory.Purchase purchase = new IabInventory.Purchase(aItemType, data.get(i), signatures.get(i));
				// Keyed by SKU, so a SKU reported twice keeps the later entry.
				aInventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && !continueToken.isEmpty());
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(IabInventory aInventory, String aItemType, List<String> aSkus) throws RemoteException, JSONException {
		// A null or empty SKU list skips the call and counts as success, so details can be asked
		// for one type only.
		if (aSkus == null || aSkus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		// Copied into an ArrayList because putStringArrayList takes that type.
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(aSkus));
		Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), aItemType, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		for (int i = 0; list != null && i < list.size(); ++i) {
			IabInventory.SkuDetails skuDetails = new IabInventory.SkuDetails(list.get(i));
			// Keyed by productId; a later duplicate replaces the earlier one.
			aInventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Opens the store's purchase screen; its result reaches the listener through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity aActivity, String aSku, String aItemType, int aRequestCode,
			OnIabPurchaseFinishedListener aListener, String aExtraData) {
		try {
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), aSku, aItemType, aExtraData);
			int response = getResponseCode(buyIntentBundle);
			// A refused buy intent is reported at once. Nothing is launched and no purchase state
			// is stored.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				aListener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item: " + response), aSku, null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts, because the result can be matched to this call only
			// through these fields and sPurchaseHelper.
			mRequestCode = aRequestCode;
			mPurchasingSku = aSku;
			mPurchasingItemType = aItemType;
			mPurchaseListener = aListener;
			sPurchaseHelper = this;
			// An empty fill-in intent and zero flag masks leave the sender's intent as the service
			// built it.
			aActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), aRequestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			aListener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), aSku, null);
		} catch (RemoteException e) {
			// Thrown by getBuyIntent or by service() when not connected; no purchase state has
			// been stored by then.
			aListener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception"), aSku, null);
		}
	}

	/**
	 * Returns false when the result is not the purchase screen's.
	 */
	public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		// A different request code, or no pending purchase, leaves the result to the Activity's
		// default handling.
		if (aRequestCode != mRequestCode || mPurchaseListener == null) return false;
		// The listener and hook are cleared before the listener runs, so each flow reports only
		// once and the callback can start another purchase.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		sPurchaseHelper = null;

		String purchaseData = aData == null ? null : aData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		// Without data the code defaults to 0, so the activity result alone decides:
		// RESULT_CANCELED means user canceled, and anything else falls to the last branch because
		// purchaseData is null.
		int response = aData == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(aData.getExtras());
		// Success needs all three conditions: RESULT_OK, response 0 and purchase data present.
		if (aResultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			try {
				IabInventory.Purchase purchase = new IabInventory.Purchase(mPurchasingItemType, purchaseData,
						aData.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), mPurchasingSku, purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), mPurchasingSku, null);
			}
		} else if (aResultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), mPurchasingSku, null);
		} else {
			// A 0 response here is replaced so the listener never sees a success code without a
			// purchase. For example, RESULT_OK with response 0 but no purchase data gives -1002.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
					"Purchase failed: " + response), mPurchasingSku, null);
		}
		return true;
	}

	/**
	 * Consumes each purchase; the listener gets one result per purchase, in the same order.
	 */
	public void consumeAsyncInternal(final List<IabInventory.Purchase> aPurchases, final OnConsumeMultiFinishedListener aListener) {
		// Purchases are consumed one after another on a single new thread, and a failure on one
		// does not stop the rest.
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (IabInventory.Purchase purchase : aPurchases) {
					String token = purchase.getToken();
					// Purchase reads the token with optString, so JSON without a purchaseToken
					// yields an empty token, which ends up here without any call to the service.
					int response = IABHELPER_MISSING_TOKEN;
					try {
						if (token != null && !token.isEmpty()) {
							response = service().consumePurchase(API_VERSION, mContext.getPackageName(), token);
						}
					} catch (RemoteException e) {
						// Caught for each purchase, so results always has one entry per purchase.
						response = IABHELPER_REMOTE_EXCEPTION;
					}
					results.add(new IabResult(response, "Consume " + purchase.getSku() + ": " + response));
				}
				mHandler.post(new Runnable() {
					public void run() {
						aListener.onConsumeMultiFinished(aPurchases, results);
					}
				});
			}
		}).start();
	}
}
