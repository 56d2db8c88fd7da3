/*
 * Runs InAppPurchaseActivity under Robolectric against a StandInBillingService bound as the Play
 * billing service, and checks the messages the activity sends to Unity, as read back through
 * unity(). Each test starts from initialize, which binds that service, builds a fresh activity,
 * and gives it the target object "IAP", the product ids coin_100 and coin_500 and a key. Purchases
 * are registered with the service through owned, so that consuming them succeeds. They are then
 * passed straight to the activity's inventory or purchase-finished listener, and receipt builds
 * the exact text expected for each.
 */
package jp.co.obnonix.id2.gallopracer;

import static jp.co.obnonix.id2.gallopracer.Example.settle;
import static jp.co.obnonix.id2.gallopracer.Example.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import jp.co.obnonix.id2.gallopracer.util.IabResult;
import jp.co.obnonix.id2.gallopracer.util.Inventory;
import jp.co.obnonix.id2.gallopracer.util.Purchase;

/**
 * No key here passes the signature check: purchases that must pass it are handed to the
 * activity's listeners, as IabHelper hands them on once the check has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {
	/**
	 * Action of the billing bind intent. initialize routes it, with package com.android.vending,
	 * to the service object, and noBillingServiceShowsTheSetupAlert makes the same action
	 * unbindable.
	 */
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	Application app = RuntimeEnvironment.getApplication();
	StandInBillingService store = new StandInBillingService(app);
	ActivityController<InAppPurchaseActivity> controller;
	InAppPurchaseActivity iap;

	@Before
	public void initialize() throws Exception {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		// Clearing the static instance before building keeps GetInstance from handing back an
		// activity left over from an earlier test.
		InAppPurchaseActivity.Instance = null;
		controller = Robolectric.buildActivity(InAppPurchaseActivity.class).setup();
		iap = InAppPurchaseActivity.GetInstance();
		iap.SetTargetObjectName("IAP");
		iap.SetProductID("coin_100,coin_500");
		iap.Initialize("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		settle();
	}

	/**
	 * Registers a purchase for the sku under type inapp with token "token-" plus the sku, and
	 * returns the matching Purchase. The service keys purchases by token, so calling this twice
	 * for one sku keeps a single entry. For example, owned("coin_100") stores token
	 * "token-coin_100".
	 */
	Purchase owned(String sku) throws Exception {
		String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
		store.addOwned("inapp", json, "c2ln");
		return new Purchase("inapp", json, "c2ln");
	}

	/**
	 * Calls the inventory listener directly with result code 0, skipping the real query, whose
	 * purchases would fail the signature check.
	 */
	void inventoryQueried(Purchase... purchases) throws Exception {
		Inventory inventory = new Inventory();
		for (Purchase purchase : purchases) {
			inventory.addPurchase(purchase);
		}
		iap.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
		settle();
	}

	/**
	 * Expected receipt format: sku length, sku, signature length, signature, then the purchase
	 * JSON, joined by colons. For coin_100 this gives "8:coin_100:4:c2ln:" followed by the JSON;
	 * the 4 matches the length of the signature c2ln.
	 */
	static String receipt(Purchase p) {
		return p.getSku().length() + ":" + p.getSku() + ":4:c2ln:" + p.getOriginalJson();
	}

	@Test
	public void ownedPurchasesAmongTheProductIdsAreConsumedAndSentToUnity() throws Exception {
		Purchase coin100 = owned("coin_100");
		Purchase coin500 = owned("coin_500");
		// Billing setup against the bound service must finish without showing the setup alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// "other" is not among the product ids, so only the two coin purchases are expected, in
		// inventory order.
		inventoryQueried(coin100, coin500, owned("other"));
		assertEquals(Arrays.asList("IAP.OnConsumePurchase(" + receipt(coin100) + ")",
				"IAP.OnConsumePurchase(" + receipt(coin500) + ")"), unity());
	}

	@Test
	public void noBillingServiceShowsTheSetupAlert() throws Exception {
		// Once the action cannot be bound, initializing again fails, and the alert text carries
		// the response code the test expects.
		shadowOf(app).declareActionUnbindable(BIND);
		iap.Initialize("key");
		settle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("response: 3"));
	}

	/**
	 * Checks that the purchase screen was started for the given item type, taken from the "type"
	 * extra the service puts on the buy intent. It then returns RESULT_CANCELED with no data under
	 * RC_REQUEST and expects exactly one OnCancel.
	 */
	void purchaseScreenLeft(String itemType) throws Exception {
		assertEquals(itemType, shadowOf(app).getNextStartedActivity().getStringExtra("type"));
		iap.onActivityResult(InAppPurchaseActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(Arrays.asList("IAP.OnCancel()"), unity());
	}

	@Test
	public void purchaseScreenCancelSendsOnCancel() throws Exception {
		iap.BuyProduct("coin_100");
		purchaseScreenLeft("inapp");
	}

	@Test
	public void finishedPurchaseIsConsumedAndSentAsOnCompletePurchase() throws Exception {
		Purchase coin500 = owned("coin_500");
		iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), coin500);
		settle();
		assertEquals(Arrays.asList("IAP.OnCompletePurchase(" + receipt(coin500) + ")"), unity());
	}

	@Test
	public void purchaseFailingTheSignatureCheckIsNotCompleted() throws Exception {
		Purchase coin100 = owned("coin_100");
		iap.BuyProduct("coin_100");
		// The result carries valid purchase data, but its signature fails the check, so nothing
		// may reach Unity.
		iap.onActivityResult(InAppPurchaseActivity.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", coin100.getOriginalJson()).putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
		settle();
		assertEquals(Arrays.asList(), unity());
	}

	@Test
	public void subscriptionUsesTheSameFlowForSubs() throws Exception {
		iap.BuyPurchaseSubscriptions("vip_monthly");
		purchaseScreenLeft("subs");
	}

	@Test
	public void consumeBeforeBuyEndsWithoutConsumingEarlierPurchasesAgain() throws Exception {
		Purchase coin100 = owned("coin_100");
		inventoryQueried(coin100);
		// coin_100 was already consumed by the inventory step above. The expected list therefore
		// holds that single OnConsumePurchase followed by EndConsumeBeforeBuy, with no second
		// consume.
		iap.StartConsumeBeforeBuy("coin_100");
		settle();
		assertEquals(Arrays.asList("IAP.OnConsumePurchase(" + receipt(coin100) + ")", "IAP.EndConsumeBeforeBuy()"),
				unity());
	}

	@Test
	public void onDestroyDisposesTheHelper() {
		controller.destroy();
		// Destroying the activity must unbind its one billing connection and drop the helper.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertNull(iap.mHelper);
	}
}
