/*
 * Runs the whole program in one Robolectric test. It registers the Play services package, points
 * the billing bind intent at StandInBillingService and starts TrackingServer on the port of the
 * manifest's serverUrl. It then drives the purchase plug-in, the push plug-in, a push broadcast,
 * the install referrer and the tracking calls, and calls settle after each step so that work on
 * background threads and posted callbacks finish before the next step. At the end it prints the
 * log lines, the Unity messages, the notifications, the server's requests and the started
 * activities.
 */
package jp.co.obnonix.id2.gallopracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.co.obnonix.id2.gcmplugin.GCMPlugin;
import jp.co.obnonix.id2.gcmplugin.GcmIntentService;
import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.permission.DialogType;
import jp.telvadex.tracking.android.utils.Encoder;
import jp.telvadex.tracking.android.utils.MetaDataProxy;
import standin.TrackingServer;

/**
 * The start: plays the device, Unity and the game, and prints what reached Unity, the notification,
 * the tracking server's requests and the browser intents. Run with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/** Lets background threads finish and runs what they posted to the main thread. */
	public static void settle() throws InterruptedException {
		// Twenty rounds of 50 ms give background threads about one second; each round runs what
		// they posted to the main looper, and work that takes longer is missed.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What reached Unity, in order. */
	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		// Messages to Unity are observed as log entries under the "Unity" tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device: Play services installed, the stand-in store behind the billing service's bind.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		// The intent must match the one IabHelper.startSetup binds, in both action and package, or
		// the bind finds no service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), new StandInBillingService(app));
		// The server listens on the port of the manifest's serverUrl, so Rest's requests reach it.
		TrackingServer server = new TrackingServer(URI.create(MetaDataProxy.getString(app, MetaData.serverUrl)).getPort());

		// Android launches the launcher activity; Unity calls the purchase plug-in.
		Robolectric.buildActivity(InAppPurchaseActivity.class).setup();
		InAppPurchaseActivity iap = InAppPurchaseActivity.GetInstance();
		iap.SetTargetObjectName("IAPManager");
		iap.SetProductID("coin_100,coin_500");
		iap.Initialize("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		// Lets the billing setup's connection callback and its checks finish before consumption
		// and purchase start.
		settle();
		iap.StartConsumeBeforeBuy("coin_100");
		settle();
		iap.BuyProduct("coin_100");
		// Delivers the purchase screen's result directly, as a cancellation with no data.
		iap.onActivityResult(InAppPurchaseActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		settle();

		// Unity calls the push plug-in; Play services answer with a registration id.
		GCMPlugin gcm = GCMPlugin.GetInstance();
		System.out.println("checkGooglePlayService: " + gcm.checkGooglePlayService());
		gcm.initialize("PushManager", "OnRegistered", "OnUnregistered");
		gcm.registID("123456789");
		settle();
		// The registration id is the text between the first '(' and the last character of the
		// latest Unity message; for example, "OnRegistered(abc)" gives "abc".
		String lastMessage = unity().get(unity().size() - 1);
		gcm.storeRegistrationId(lastMessage.substring(lastMessage.indexOf('(') + 1, lastMessage.length() - 1));
		// Registers again after the id is stored, then unregisters.
		gcm.registID("123456789");
		gcm.unregistID("123456789");
		settle();

		// Clears earlier started services so that getNextStartedService returns the one started by
		// the push broadcast.
		shadowOf(app).clearStartedServices();
		// A push message arrives as GCM's broadcast; the receiver starts the service.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "Race day").putExtra("msg", "The derby starts at 15:00"));
		settle();
		// The service is built from the started intent and its handler is called directly, because
		// Robolectric does not run started services by itself.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();

		// The Play Store's install referrer, then the game's tracking calls.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", Encoder.encode("utm_source=gallop_campaign#ad42#")));
		GrandConnector.setupPermission(DialogType.confirm, iap);
		// Pressing the positive button stores agreement and starts tracking.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Context context = app.getApplicationContext();
		GrandConnector.track(context);
		GrandConnector.event(context, "race_start", "member7");
		GrandConnector.addCourse(context, "derby", "member7");
		GrandConnector.changeCourse(context, "oaks", "member7");
		GrandConnector.removeCourse(context, "oaks", "member7");
		// The lines add up to the total: 100 × 2 + 500 × 2 = 1200.
		GrandConnector.order(context, "order-1", 1200, "member7",
				new GrandOrderDetail().add("coin_100", 100, 2).add("coin_500", 500, 2));
		System.out.println("getBrowserUrl: " + GrandConnector.getBrowserUrl(context));
		settle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InAppPurchaseActivity.TAG)) {
			System.out.println("InAppPurchaseActivity: " + item.msg);
		}
		for (String message : unity()) {
			System.out.println("Unity: " + message);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		for (String request : server.getRequests()) {
			System.out.println("Tracking server: " + request);
		}
		// Drains the queue of started activities, which includes any browser ACTION_VIEW intents.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("Started: " + started.getAction() + " " + started.getDataString());
		}
		// Stops the server once everything has been printed.
		server.stop();
	}
}
