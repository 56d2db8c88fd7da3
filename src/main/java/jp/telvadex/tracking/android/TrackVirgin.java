package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.telvadex.tracking.android.code.BrowserStatus;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * Opens the tracking server's browser page once, on the app's first launch.
 */
public class TrackVirgin {
	/**
	 * Set once the first launch is handled; isFirstLaunch is true while it is absent.
	 */
	private static final String LAUNCHED = "launched";

	static boolean isFirstLaunch(Context context) {
		return !MetaDataProxy.getPreferences(context).getBoolean(LAUNCHED, false);
	}

	/**
	 * True on the first launch when the app's settings ask for the browser without waiting for the
	 * server.
	 */
	public static boolean isOpenBrowserByForce(Context context) {
		return isFirstLaunch(context)
				&& "true".equalsIgnoreCase(MetaDataProxy.getString(context, MetaData.openBrowserByForce));
	}

	/**
	 * The server's browser path, carrying only the app id and install id.
	 */
	public String getBrowserUrl(Context context, BrowserInterceptor interceptor) {
		return new Rest(context).getUrl("browser");
	}

	/**
	 * Opens on the first launch only, when the server's settings make the browser active and the
	 * app's version is not the one they exclude.
	 */
	public void openBrowser(Context context, BrowserInterceptor interceptor, Application app)
			throws PackageManager.NameNotFoundException {
		String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		if (isFirstLaunch(context) && app.getBrowserStatus() == BrowserStatus.active
				&& !versionName.equals(app.getNotOpenBrowserVersion())) {
			openBrowserByForce(context, interceptor);
		}
		// Set even when the browser stays closed, so the first launch's chance is spent either
		// way.
		MetaDataProxy.getPreferences(context).edit().putBoolean(LAUNCHED, true).commit();
	}

	/**
	 * The interceptor, when given, starts the browser in place of the ACTION_VIEW intent.
	 */
	public void openBrowserByForce(Context context, BrowserInterceptor interceptor) {
		// Stored before starting, so the launch counts as done even if starting fails.
		MetaDataProxy.getPreferences(context).edit().putBoolean(LAUNCHED, true).commit();
		if (interceptor != null) {
			interceptor.startActivity(context);
		} else {
			// NEW_TASK lets a non-activity context start the browser.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getBrowserUrl(context, null)))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
