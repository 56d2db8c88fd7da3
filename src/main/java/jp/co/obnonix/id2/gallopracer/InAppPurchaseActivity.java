/*
 * Bridges a Unity game to an in-app billing helper: Unity calls Initialize, SetProductID and
 * SetTargetObjectName, then BuyProduct, BuyPurchaseSubscriptions or StartConsumeBeforeBuy. Results
 * come back through helper listeners. Each of them either queries the inventory, consumes owned
 * purchases for the configured product IDs, or posts a message to the named game object through
 * UnitySendMessage. A purchase is consumed as soon as it succeeds, and its receipt is sent only
 * after that. The two shared flags, isExecuteEnd and isSendComplete, decide which messages the
 * multi-consume listener sends.
 */
package jp.co.obnonix.id2.gallopracer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnonix.id2.gallopracer.util.IabHelper;
import jp.co.obnonix.id2.gallopracer.util.IabResult;
import jp.co.obnonix.id2.gallopracer.util.Inventory;
import jp.co.obnonix.id2.gallopracer.util.Purchase;

public class InAppPurchaseActivity extends UnityPlayerActivity {
	static final String TAG = "InAppPurchaseActivity";
	/**
	 * onCreate sets this only while it is null, so a later activity never replaces the first one,
	 * and GetInstance returns null until onCreate has run.
	 */
	static InAppPurchaseActivity Instance = null;

	String[] productIDStrings = null;
	String targetProductID;
	String gameObjectName;

	public static InAppPurchaseActivity GetInstance() {
		if (Instance != null) {
			Instance.Log("GetInstance");
		}
		return Instance;
	}

	public void SetTargetObjectName(String targetName) {
		Log("SetTargetObjectName:" + targetName);
		gameObjectName = targetName;
	}

	/**
	 * Needs Initialize to have created mHelper first. The outcome arrives through onActivityResult
	 * and then mPurchaseFinishedListener.
	 */
	public void BuyProduct(String pId) {
		Log("Start Buy flow.");
		String payload = "";
		mHelper.launchPurchaseFlow(this, pId, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	/**
	 * With these flags, the multi-consume listener sends OnConsumePurchase for every consumed
	 * receipt and then EndConsumeBeforeBuy. The productID argument is not used; the configured
	 * product IDs decide what gets consumed.
	 */
	protected void StartConsumeBeforeBuy(String productID) {
		// Consume owned items before starting a new purchase
		isExecuteEnd = true;
		isSendComplete = false;
		Log("StartConsumeBeforeBuy: ");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	/**
	 * Uses the "subs" item type but shares the in-app listener, so a subscription is consumed and
	 * reported exactly like a one-time product.
	 */
	public void BuyPurchaseSubscriptions(String pId) {
		// google play subscription
		if (!mHelper.subscriptionsSupported()) {
			complain("Subscriptions not supported on your device yet. Sorry!");
			return;
		}

		String payload = "";
		Log("Launching purchase flow for subscription.");
		mHelper.launchPurchaseFlow(this, pId, "subs",
				RC_REQUEST, mPurchaseFinishedListener, payload);

	}

	public void SetProductID(String productIDs) {
		Log("productIDs: " + productIDs);
		// For example, "a,,b" gives ["a","","b"], and the inventory listener skips the empty
		// entry. This must be called before any inventory query, because that listener reads
		// productIDStrings.length.
		productIDStrings = productIDs.split(",");
		if (productIDStrings == null) {
			productIDStrings = new String[0];
		}

	}

	public void Initialize(String pKey) {
		Log("Creating IAB helper.");
		String BASE64PUBLICKEY = pKey;
		Log("publickey:" + pKey);
		mHelper = new IabHelper(this, BASE64PUBLICKEY);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		Log("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log("Setup finished.");
				// On failure only an error dialog is shown: no inventory query runs, and Unity
				// gets no message.
				if (!result.isSuccess()) {
					Log("failture mHelper.startSetup.");
					// Oh noes, there was a problem.
					complain("課金システムの初期化に問題が発生しました.アカウントのログイン状態、Playストアのバージョンなどご確認ください["
							+ result + "]");
					return;
				} else {
					Log("Setup successful. Querying inventory.");
					// Both flags are false, so purchases left over from earlier sessions are
					// consumed and reported as OnConsumePurchase with no closing
					// EndConsumeBeforeBuy.
					isExecuteEnd = false;
					isSendComplete = false;
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	// The helper object
	IabHelper mHelper;

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	List<Purchase> purchaseList = new ArrayList<Purchase>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Instance == null) {
			Instance = this;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log("onActivityResult(" + requestCode + "," + resultCode + "," + data
				+ ")");

		// Pass on the activity result to the helper for handling
		if (mHelper == null
				|| !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log("onActivityResult handled by IABUtil.");
		}
	}

	/** Accepts every purchase; the developer payload is not checked. */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * 商品情報整形
	 * Builds "length:productId:length:signature:originalJson".
	 */
	String GetFormattedReceipt(String productId, String signature,
			String originalJson) {
		String formattedMessage = "";

		if (productId == null) {
			formattedMessage += "0::";
		} else {
			formattedMessage += productId.length() + ":" + productId + ":";
		}

		if (signature == null) {
			formattedMessage += "0::" + originalJson;
		} else {
			formattedMessage += signature.length() + ":"
					+ signature + ":" + originalJson;
		}

		return formattedMessage;

	}

	/**
	 * isExecuteEnd asks for EndConsumeBeforeBuy after a multi-consume. isSendComplete sends the
	 * last successful receipt as OnCompletePurchase instead of OnConsumePurchase.
	 */
	boolean isExecuteEnd = false;
	boolean isSendComplete = false;

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we
	// currently own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log("Query inventory was failed.");
				return;
			}

			Log("Query inventory was successful.");
			purchaseList = new ArrayList<Purchase>();

			// Only the configured IDs are looked up, so owned items outside that list are left
			// unconsumed.
			for (int i = 0; i < productIDStrings.length; i++) {
				if (productIDStrings[i] == null
						|| productIDStrings[i].length() == 0) {
					continue;
				}
				Log("productID:" + productIDStrings[i]);
				Purchase purchase = inventory.getPurchase(productIDStrings[i]);
				if (purchase != null) {
					Log("purchase" + i + ":" + purchase);
					purchaseList.add(purchase);
				}

			}

			mHelper.consumeAsync(purchaseList,
					mConsumeMultiFinishedListener);

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log("Purchase finished: " + result + ", purchase: " + purchase);

			// Every failure queries the inventory again with isSendComplete set, so an item
			// already owned is consumed and reported as a completed purchase. A user cancel also
			// sends OnCancel.
			if (result.isFailure()) {
				isExecuteEnd = false;
				isSendComplete = true;
				mHelper.queryInventoryAsync(mGotInventoryListener);
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					callOnCancel();
				}
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				callOnComplete(false, null);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Consuming straight away lets the same product be bought again; the receipt goes to
			// Unity in mConsumeFinishedListener.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log("Consumption finished. Purchase: " + purchase + ", result: "
					+ result);

			if (result.isSuccess()) {
				Log("Consumption successful. Provisioning.");
				String signature = purchase.getSignature();
				String productID = purchase.getSku();
				String receipt = GetFormattedReceipt(productID, signature,
						purchase.getOriginalJson());
				callOnComplete(true, receipt);

			} else {
				complain("購入消費処理に失敗しました: " + result);
				callOnComplete(false, null);

			}
			Log("End consumption flow.");
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			Log("Consumption multi finished.");

			// Indexes line up with results, and a slot stays null wherever consumption failed.
			String[] messageArray = new String[results.size()];
			// Holds the index of the last successful consumption, or -1 if none succeeded.
			int completeIndex = -1;
			for (int i = 0; i < results.size(); i++) {
				IabResult result = results.get(i);
				Purchase purchase = purchases.get(i);
				if (result.isSuccess()) {
					Log("Consumption successful. Provisioning.");

					String signature = purchase.getSignature();
					String productID = purchase.getSku();
					String receipt = GetFormattedReceipt(productID, signature,
							purchase.getOriginalJson());
					messageArray[i] = receipt;
					completeIndex = i;
				} else {
					// Every failed item sends OnConsumePurchase with an empty string right away,
					// before any successful receipt is sent.
					callOnConsume(false, null);

				}

			}
			Log("End consumption flow.");

			// For example, with results [ok, fail, ok] and isSendComplete true, index 0 goes as
			// OnConsumePurchase and index 1 is skipped. Index 2 goes as OnCompletePurchase, and
			// the return means EndConsumeBeforeBuy is never sent.
			for (int i = 0; i < messageArray.length; i++) {

				if (i == completeIndex && isSendComplete) {
					callOnComplete(true, messageArray[i]);
					return;
				} else if (messageArray[i] != null) {
					callOnConsume(true, messageArray[i]);
				}
			}
			if (isExecuteEnd) {
				Log("call end consume.");
				callEndConsume();
			}
		}
	};

	/**
	 * A failure sends OnCompletePurchase with an empty string. The message is posted from the
	 * AsyncTask's background thread.
	 */
	protected void callOnComplete(boolean success, String params) {
		class CallTask extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... param) {
				String receipt = param[0];
				Log("callonComplete: " + receipt);
				UnityPlayer.UnitySendMessage(gameObjectName,
						"OnCompletePurchase", receipt);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {

			}

		}

		if (!success) {
			params = "";
		}

		new CallTask().execute(params);
	}

	/**
	 * Same pattern as callOnComplete, but it sends OnConsumePurchase, with an empty string on
	 * failure.
	 */
	protected void callOnConsume(boolean success, String params) {
		class CallTask extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... param) {
				String receipt = param[0];
				Log("callonConsume: " + receipt);
				UnityPlayer.UnitySendMessage(gameObjectName,
						"OnConsumePurchase", receipt);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {

			}

		}

		if (!success) {
			params = "";
		}

		new CallTask().execute(params);
	}

	/**
	 * Tells Unity that consuming before a purchase has finished; it sends no data.
	 */
	protected void callEndConsume() {
		class CallTask extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... param) {
				Log("callEndConsume: ");
				UnityPlayer.UnitySendMessage(gameObjectName,
						"EndConsumeBeforeBuy", "");
				return null;
			}

			@Override
			protected void onPostExecute(String result) {

			}

		}

		new CallTask().execute("");
	}

	/**
	 * Sends OnCancel with no data, only after the user cancels a purchase flow.
	 */
	protected void callOnCancel() {
		class CallTask extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... param) {
				Log("callOnCancel: ");
				UnityPlayer
						.UnitySendMessage(gameObjectName, "OnCancel", "");
				return null;
			}

			@Override
			protected void onPostExecute(String result) {

			}

		}

		new CallTask().execute("");
	}

	protected void Log(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Logs the message and shows it in a dialog whose OK button only closes it.
	 */
	void complain(String message) {
		Log("**** InAppPurchase Error: " + message);
		alert("エラー: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log("Showing alert dialog: " + message);
		bld.create().show();
	}

}
