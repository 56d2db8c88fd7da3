/*
 * Checks GrandConnector, the tracking client, against a TrackingServer started before each test on
 * the port of the serverUrl metadata and stopped after it. Consent comes from a confirm dialog
 * that an InAppPurchaseActivity hosts. Nothing is sent before the user agrees, and agreeing sends
 * appStatus then track. calls() reduces each request the server took to its path and query, and
 * browsersStarted drains the activities started, so each test can compare both.
 */
package jp.telvadex.tracking.android;

import static jp.co.obnonix.id2.gallopracer.Example.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obnonix.id2.gallopracer.InAppPurchaseActivity;
import jp.telvadex.tracking.android.code.BrowserStatus;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.code.PacketStatus;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.permission.DialogType;
import jp.telvadex.tracking.android.utils.Encoder;
import jp.telvadex.tracking.android.utils.MetaDataProxy;
import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class GrandConnectorTest {
	Context context = RuntimeEnvironment.getApplication();
	Activity activity;
	TrackingServer server;
	List<String> opened = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		activity = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
		// The server listens on the port named in the app's serverUrl metadata, so the client's
		// requests reach it; browser URLs in these tests start with localhost:18089.
		server = new TrackingServer(URI.create(MetaDataProxy.getString(context, MetaData.serverUrl)).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Opens the confirm dialog through repairPermission, clicks the given button and lets the
	 * resulting calls finish. Pass an interceptor to see browser opens routed to it.
	 */
	void answer(int button, BrowserInterceptor interceptor) throws Exception {
		GrandConnector.repairPermission(DialogType.confirm, activity, interceptor);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** The calls the server took, each as path and query, in their order. */
	List<String> calls() {
		List<String> calls = new ArrayList<String>();
		for (String request : server.getRequests()) {
			// Removes the /tracking/ prefix and the appId and installId parameters that every call
			// carries. For example,
			// "/tracking/event?appId=gallopracer&installId=ab-12&eventCode=race_start" becomes
			// "event?eventCode=race_start", and
			// "/tracking/track?appId=gallopracer&installId=ab-12" becomes "track?".
			calls.add(request.replaceFirst("^/tracking/", "").replaceFirst("appId=gallopracer&installId=[-0-9a-f]+&?", ""));
		}
		return calls;
	}

	List<Intent> browsersStarted() {
		List<Intent> started = new ArrayList<Intent>();
		// Takes started intents until the queue is empty, so each call sees only the starts since
		// the previous one.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			started.add(intent);
		}
		return started;
	}

	@Test
	public void nothingIsSentUntilTheUserAgrees() throws Exception {
		GrandConnector.setupPermission(DialogType.confirm, activity);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// Declining closes the dialog. The second setupPermission below must show no new dialog,
		// since the latest dialog stays the same object.
		asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GrandConnector.setupPermission(DialogType.confirm, activity);
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		// Sent before consent, so no request may reach the server.
		GrandConnector.event(context, "race_start");
		settle();
		assertEquals(Arrays.asList(), calls());
		// Agreeing through repairPermission sends appStatus then track. The event from before
		// consent is not sent.
		answer(AlertDialog.BUTTON_POSITIVE, null);
		assertEquals(Arrays.asList("appStatus?", "track?"), calls());
	}

	@Test
	public void trackOpensTheBrowserOnceAndSendsThePacketOnce() throws Exception {
		answer(AlertDialog.BUTTON_POSITIVE, null);
		GrandConnector.track(context);
		settle();
		// track after consent asks for appStatus again but sends no second track packet. Only one
		// browser opens across consent and track, at the URL from getBrowserUrl.
		assertEquals(Arrays.asList("appStatus?", "track?", "appStatus?"), calls());
		List<Intent> started = browsersStarted();
		assertEquals(1, started.size());
		assertEquals(GrandConnector.getBrowserUrl(context), started.get(0).getDataString());
		assertTrue(started.get(0).getDataString().startsWith("http://localhost:18089/tracking/browser?appId=gallopracer&installId="));
	}

	@Test
	public void browserStaysClosedForTheExcludedVersionUnlessForcedThroughTheInterceptor() throws Exception {
		// The server now names version 1.0 as one for which no browser is opened, and no browser
		// starts on consent.
		server.notOpenBrowserVersion = "1.0";
		answer(AlertDialog.BUTTON_POSITIVE, null);
		assertEquals(0, browsersStarted().size());
		// Clearing the stored preferences lets the next consent run fresh. Setting
		// openBrowserByForce in the app's metadata then makes the browser open anyway, but through
		// the interceptor, so no intent is started.
		MetaDataProxy.getPreferences(context).edit().clear().commit();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
				.putString(MetaData.openBrowserByForce.name(), "true");
		answer(AlertDialog.BUTTON_POSITIVE, new BrowserInterceptor() {
			@Override
			public void startActivity(Context context) {
				opened.add("interceptor");
			}
		});
		assertEquals(Arrays.asList("interceptor"), opened);
		assertEquals(0, browsersStarted().size());
	}

	@Test
	public void serverDownFallsBackToInactiveBrowserAndActivePacket() {
		// With the server stopped, generate falls back to an inactive browser and an active packet
		// status.
		server.stop();
		Application app = Application.generate(context);
		assertEquals(BrowserStatus.inactive, app.getBrowserStatus());
		assertEquals(PacketStatus.active, app.getPacketStatus());
	}

	@Test
	public void eventAndCourseCallsReachTheServer() throws Exception {
		answer(AlertDialog.BUTTON_POSITIVE, null);
		GrandConnector.event(context, "race_start", "m7");
		settle();
		GrandConnector.addCourse(context, "derby", "m7");
		settle();
		GrandConnector.changeCourse(context, "oaks", "m7");
		settle();
		GrandConnector.removeCourse(context, "oaks", "m7");
		settle();
		assertEquals(Arrays.asList("appStatus?", "track?", "event?eventCode=race_start&memberId=m7",
				"addCourse?courseCode=derby&memberId=m7", "changeCourse?courseCode=oaks&memberId=m7",
				"removeCourse?courseCode=oaks&memberId=m7"), calls());
	}

	@Test
	public void orderSendsItsDetailLines() throws Exception {
		answer(AlertDialog.BUTTON_POSITIVE, null);
		// The total of 700 equals 100 × 2 + 500 × 1. The detail lines follow as repeated item,
		// price and quantity parameters in the order they were added, after the appStatus and
		// track calls at positions 0 and 1.
		GrandConnector.order(context, "o-1", 700, "m7", new GrandOrderDetail().add("coin_100", 100, 2).add("coin_500", 500, 1));
		settle();
		assertEquals("order?orderId=o-1&total=700&memberId=m7&item=coin_100&price=100&quantity=2&item=coin_500&price=500&quantity=1",
				calls().get(2));
	}

	@Test
	public void installReferrerIsStoredWithoutItsMarkAndSent() throws Exception {
		// The referrer is stored without its "#ad42#" mark and still URL-encoded, with "=" as %3D.
		// The mark is sent as its own parameter, and the referrer call is the only request, made
		// without any consent dialog.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", Encoder.encode("utm_source=gallop_campaign#ad42#")));
		settle();
		assertEquals("utm_source%3Dgallop_campaign", GrandInstallReceiver.getReferrer(context));
		assertEquals(Arrays.asList("referrer?referrer=utm_source%3Dgallop_campaign&mark=ad42"), calls());
		assertEquals(1, browsersStarted().size());
	}
}
