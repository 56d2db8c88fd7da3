/*
 * Connects to Google Play's billing service and runs purchases, inventory queries and consumption
 * against it. startSetup binds the service, and onServiceConnected stores it in mService after
 * checking in-app and subscription support; the other service calls use mService, so they need
 * setup to have connected first. launchPurchaseFlow saves the request code, listener and item
 * type, and handleActivityResult matches the returned result against them, parses it into a
 * Purchase and checks its signature with verifyPurchase. Inventory and consume calls run on a new
 * thread each and post their listeners through mHandler to the main looper. dispose unbinds the
 * service and drops the stored state.
 */
package jp.co.obnonix.id2.gallopracer.util;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's billing service (version 3). Purchases are accepted only when their
 * signature verifies against the app's public key. Inventory queries and consumption run on a
 * background thread; their listeners are called on the UI thread.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 are the billing service's own response codes; the negative codes are produced
	 * by this class for failures that happen on the device side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	static final String TAG = "IabHelper";
	/**
	 * Passed as the first argument to every billing service call in this class.
	 */
	static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so listeners posted from the worker threads run on the UI thread
	 * whatever thread started the call.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Stays false until setup has connected and the subscription check returned OK; while it is
	 * false, queryInventoryAsync skips subscriptions.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * Null before the connection callback, after a disconnect and after dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code, listener and item type hold one pending purchase flow; a second launch
	 * overwrites the first one's values.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The same result is reported when the bind fails and when the binder yields no interface.
		final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device.");
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared on disconnect, so calls made after it have no service to use until the
				// service is bound again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(unavailable);
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					// In-app support is required: a non-OK code is passed on as the setup result
					// and ends setup, and mSubscriptionsSupported stays false.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support is optional, so any non-OK code only leaves the flag
					// false and setup still succeeds.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
							ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					logDebug("Subscriptions supported: " + mSubscriptionsSupported);
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};
		// The bind intent names the Play Store package explicitly, so only that package's billing
		// service can answer it.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false, no connection callback follows, so failure is reported
		// here and mServiceConn stays null, which makes dispose skip unbindService.
		if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = conn;
		} else {
			listener.onIabSetupFinished(unavailable);
		}
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Uses the in-app item type.
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType,
					extraData);
			// Bundle.getInt returns 0 for a missing key, and 0 is the OK code.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// Stored before the buy screen starts, so that handleActivityResult can recognise its
			// result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The result comes back to the activity with this request code; the activity has to
			// pass it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false when the result is not for the purchase flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for another request code, or when no flow is pending, so the caller can
		// handle the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a second result with the same code returns false and the
		// listener is not called twice.
		mPurchaseListener = null;
		// Null data gives IABHELPER_BAD_RESPONSE; a missing RESPONSE_CODE extra gives 0, which
		// counts as OK.
		int responseCode = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		// Cancellation is checked first and ignores responseCode; for example, RESULT_CANCELED
		// with null data gives IABHELPER_USER_CANCELLED.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase;
			try {
				purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."),
						null);
				return true;
			}
			// A purchase that fails the check is still passed to the listener, with
			// IABHELPER_VERIFICATION_FAILED, so callers have to check the result before granting
			// the item.
			if (verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
			}
		} else {
			// Covers RESULT_OK with a non-OK response code and any other result code; with null
			// data, the code passed on is IABHELPER_BAD_RESPONSE.
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Uses a separate thread because the service calls block.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Subscriptions are queried only when the in-app query succeeded and setup
					// found them supported; the first failing code becomes the result.
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				// The inventory is delivered even on failure and holds whatever was added before
				// the error.
				final IabResult result = new IabResult(response, "Inventory refresh");
				final Inventory inventory = inv;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Adds the owned purchases of one item type whose signatures verify; others are left out.
	 */
	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		// Pages through owned purchases: each page's continuation token goes into the next
		// getPurchases call, and a null or empty token ends the loop.
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			List<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are read in parallel by index.
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					// Inventory is keyed by SKU, so a later purchase with the same SKU replaces an
					// earlier one.
					inv.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED: " + dataList.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Wraps the purchase in a one-element list so single and multiple consumption share one
		// path.
		consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, null, listener);
	}

	/**
	 * Each public overload passes exactly one non-null listener.
	 */
	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one after another, so results.get(i) belongs to
				// purchases.get(i).
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (singleListener != null) {
							// On the single path the list has exactly one element, so index 0 is
							// that purchase and its result.
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	IabResult consume(Purchase purchase) {
		try {
			// The token comes from the purchase JSON's purchaseToken field, and is empty if that
			// field was missing.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			logDebug("Consuming sku " + purchase.getSku() + ": response " + response);
			// The result carries the service's code; anything other than 0 counts as failure in
			// IabResult.
			return new IabResult(response, "Consume of sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
		}
	}

	/**
	 * RSA with SHA1 over the purchase JSON, against the Base64 X.509 public key.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The public key is decoded from Base64 and rebuilt on each call.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	public void dispose() {
		// Unbinds only if the bind succeeded; clearing mPurchaseListener makes later activity
		// results return false.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	void logDebug(String msg) {
		// Debug lines appear only after enableDebugLogging(true).
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
