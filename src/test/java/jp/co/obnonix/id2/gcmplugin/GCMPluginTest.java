/*
 * Checks GCMPlugin, the singleton that registers with Google Cloud Messaging and reports to Unity,
 * together with GcmIntentService, which turns pushed messages into notifications. Play services
 * are absent until installPlayServices adds their package, so registration and unregistration fail
 * unless a test installs them first. unityStarts makes a UnityPlayerActivity the current activity
 * and points the plugin at object "Push" with its registered and unregistered method names. push
 * sends a RECEIVE broadcast and then runs the service on the intent the receiver started, so the
 * notification and the wake lock can be checked.
 */
package jp.co.obnonix.id2.gcmplugin;

import static jp.co.obnonix.id2.gallopracer.Example.settle;
import static jp.co.obnonix.id2.gallopracer.Example.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

import jp.co.obnonix.id2.gallopracer.InAppPurchaseActivity;

@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The plugin is a singleton shared by all tests, so unityStarts re-initializes it each time.
	 */
	GCMPlugin gcm = GCMPlugin.GetInstance();

	@Before
	public void unityStarts() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		gcm.initialize("Push", "OnRegistered", "OnUnregistered");
	}

	void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	String lastSentToUnity() {
		return unity().get(unity().size() - 1);
	}

	@Test
	public void checkGooglePlayServiceIsTrueOnlyWithPlayServices() {
		// Without the Play services package the check fails and leaves an error dialog showing.
		assertFalse(gcm.checkGooglePlayService());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		installPlayServices();
		assertTrue(gcm.checkGooglePlayService());
	}

	@Test
	public void storedIdSendsEmptyUntilTheAppVersionChanges() throws Exception {
		installPlayServices();
		// With Play services present, the id sent has the form "4711:" followed by a random UUID,
		// so it differs on each registration.
		gcm.registID("4711");
		settle();
		String sent = lastSentToUnity();
		assertTrue(sent, sent.startsWith("Push.OnRegistered(4711:"));
		// Stores the id taken from between the parentheses of the sent message. After that,
		// registering again sends an empty argument instead of a new id.
		gcm.storeRegistrationId(sent.substring(sent.indexOf('(') + 1, sent.length() - 1));
		gcm.registID("4711");
		settle();
		assertEquals("Push.OnRegistered()", lastSentToUnity());
		// Raising the app's versionCode to 2 makes the stored id count as stale, so the next
		// registration sends a fresh id.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		gcm.registID("4711");
		settle();
		assertNotEquals(sent, lastSentToUnity());
		assertTrue(lastSentToUnity().startsWith("Push.OnRegistered(4711:"));
	}

	@Test
	public void failedRegistrationIsLoggedAndSendsNothing() throws Exception {
		// Without Play services, registration throws IOException("SERVICE_NOT_AVAILABLE"), which
		// the plugin logs under tag GCMPlugin as "Error :" plus the message.
		gcm.registID("4711");
		settle();
		assertTrue(unity().isEmpty());
		assertTrue(ShadowLog.getLogsForTag("GCMPlugin").stream().anyMatch(l -> l.msg.equals("Error :SERVICE_NOT_AVAILABLE")));
	}

	@Test
	public void unregistIDCallsUnitysUnregisterMethod() throws Exception {
		installPlayServices();
		gcm.unregistID("4711");
		settle();
		assertEquals(Arrays.asList("Push.OnUnregistered()"), unity());
	}

	Notification push(Intent message) {
		// Cleared first so that getNextStartedService below returns the service this broadcast
		// starts.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		// Idling the main looper delivers the broadcast to the receiver, which starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		// The lock must be released by the time handling ends, which shows the service completed
		// the wakeful intent.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	static void assertNotification(String title, String text, Class<?> opens, Notification n) {
		// String.valueOf turns a missing text into the string "null", which the fallback test
		// compares against.
		assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(opens.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushMessagePostsANotificationThatOpensTheRunningActivity() {
		assertNotification("Race day", "Derby at 15:00", UnityPlayerActivity.class,
				push(new Intent().putExtra("title", "Race day").putExtra("msg", "Derby at 15:00")));
	}

	@Test
	public void messageWithoutTitleFallsBackAndOpensThePurchaseActivity() {
		// With no current activity, the notification opens InAppPurchaseActivity instead. An
		// intent with no extras gives the title "GallopRacer" and the text "null".
		UnityPlayer.currentActivity = null;
		assertNotification("GallopRacer", "null", InAppPurchaseActivity.class, push(new Intent()));
	}
}
