package jp.telvadex.tracking.android;

import android.app.Activity;
import android.content.Context;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.permission.DialogType;
import jp.telvadex.tracking.android.permission.PermissionProxy;
import jp.telvadex.tracking.android.permission.Status;
import jp.telvadex.tracking.android.utils.Logger;

/**
 * Static entry points for the tracking SDK. Permission setup and repair each create a new
 * PermissionProxy. Every send method first sets up Logger, then sends only when PermissionProxy
 * reports isSend. Each send runs on a new thread with its own Rest, and any exception is logged
 * rather than thrown. track has two orders of steps: a forced browser open on the caller's thread,
 * or status fetched first with the browser opened in the background. getBrowserUrl runs
 * synchronously on the caller's thread.
 */
public final class GrandConnector {
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private GrandConnector() {}

	/**
	 * Passes a null interceptor.
	 */
	public static void setupPermission(DialogType type, Activity activity) {
		setupPermission(type, activity, null);
	}

	public static void setupPermission(DialogType type, Activity activity, BrowserInterceptor interceptor) {
		PermissionProxy proxy = new PermissionProxy();
		proxy.setup(type, activity, interceptor);
	}

	/**
	 * Passes a null interceptor.
	 */
	public static void repairPermission(DialogType type, Activity activity) {
		repairPermission(type, activity, null);
	}

	public static void repairPermission(DialogType type, Activity activity, BrowserInterceptor interceptor) {
		PermissionProxy proxy = new PermissionProxy();
		proxy.repair(type, activity, interceptor);
	}

	/**
	 * Passes a null interceptor.
	 */
	public static void track(final Context applicationContext) {
		track(applicationContext, null);
	}

	public static void track(final Context applicationContext, final BrowserInterceptor interceptor) {
		Logger.setup(applicationContext);
		Status status = PermissionProxy.getStatus(applicationContext);
		if(status.isSend()) {
			// Forced path: the browser opens on the calling thread, before and without the fetched
			// status. The thread then refreshes the stored status and sends the track call.
			if (TrackVirgin.isOpenBrowserByForce(applicationContext)) {
				TrackVirgin tv = new TrackVirgin();
				tv.openBrowserByForce(applicationContext, interceptor);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Application.generate(applicationContext);
							Rest rest = new Rest(applicationContext);
							rest.track();
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track", "trackのデータ送信が失敗しました", e);
						}
					}
				});
				thread.start();
			} else {
				// Normal path: the status is generated first and handed to openBrowser. Both run
				// on the background thread, so the browser open, including the interceptor, runs
				// off the calling thread.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Application app = Application.generate(applicationContext);
							TrackVirgin tv = new TrackVirgin();
							tv.openBrowser(applicationContext, interceptor, app);
							Rest rest = new Rest(applicationContext);
							rest.track();
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);
						}
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * memberId is null in this overload.
	 */
	public static void event(Context applicationContext, String eventCode) {
		event(applicationContext, eventCode, null);
	}

	public static void event(Context applicationContext, String eventCode, String memberId) {
		Logger.setup(applicationContext);
		Status status = PermissionProxy.getStatus(applicationContext);
		if(status.isSend()) {
			// Final copies let the anonymous Runnable capture the arguments.
			final Context finalApplicationContext = applicationContext;
			final String finalEventCode = eventCode;
			final String finalMemberId = memberId;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Rest rest = new Rest(finalApplicationContext);
						rest.event(finalEventCode, finalMemberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Same guarded background pattern as event; failures are logged under the Event tag with the
	 * event message.
	 */
	public static void addCourse(Context applicationContext, String courseCode, String memberId) {
		Logger.setup(applicationContext);
		Status status = PermissionProxy.getStatus(applicationContext);
		if(status.isSend()) {
			final Context finalApplicationContext = applicationContext;
			final String finalCourseCode = courseCode;
			final String finalMemberId = memberId;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Rest rest = new Rest(finalApplicationContext);
						rest.addCourse(finalCourseCode, finalMemberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Same pattern as addCourse, sending the course change instead.
	 */
	public static void changeCourse(Context applicationContext, String courseCode, String memberId) {
		Logger.setup(applicationContext);
		Status status = PermissionProxy.getStatus(applicationContext);
		if(status.isSend()) {
			final Context finalApplicationContext = applicationContext;
			final String finalCourseCode = courseCode;
			final String finalMemberId = memberId;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Rest rest = new Rest(finalApplicationContext);
						rest.changeCourse(finalCourseCode, finalMemberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Same pattern as addCourse, sending the course removal instead.
	 */
	public static void removeCourse(Context applicationContext, String courseCode, String memberId) {
		Logger.setup(applicationContext);
		Status status = PermissionProxy.getStatus(applicationContext);
		if(status.isSend()) {
			final Context finalApplicationContext = applicationContext;
			final String finalCourseCode = courseCode;
			final String finalMemberId = memberId;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Rest rest = new Rest(finalApplicationContext);
						rest.removeCourse(finalCourseCode, finalMemberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * The order detail object is handed to the thread as is.
	 */
	public static void order(Context applicationContext, String orderId, int total, String memberId, GrandOrderDetail orderDetail) {
		Logger.setup(applicationContext);
		Status status = PermissionProxy.getStatus(applicationContext);
		if(status.isSend()) {
			final Context finalApplicationContext = applicationContext;
			final String finalOrderId = orderId;
			final int finalTotal = total;
			final String finalMemberId = memberId;
			final GrandOrderDetail finalOrderDetail = orderDetail;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Rest rest = new Rest(finalApplicationContext);
						rest.order(finalOrderId, finalTotal, finalMemberId, finalOrderDetail);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			});
			thread.start();
		}
	}

	public static String getBrowserUrl(Context applicationContext) {
		return getBrowserUrl(applicationContext, null);
	}
	public static String getBrowserUrl(Context applicationContext, BrowserInterceptor interceptor) {
		TrackVirgin tv = new TrackVirgin();
		return tv.getBrowserUrl(applicationContext, interceptor);
	}
}
