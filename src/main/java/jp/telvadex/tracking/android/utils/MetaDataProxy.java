package jp.telvadex.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.telvadex.tracking.android.code.MetaData;

/**
 * The library's private preferences and the app's manifest settings.
 */
public final class MetaDataProxy {
	/**
	 * Every part of the library shares this one private preferences file.
	 */
	private static final String PREFERENCES = "jp.telvadex.tracking.android";

	private MetaDataProxy() {}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The manifest's {@code <meta-data>} value for that setting as text, null when absent.
	 */
	public static String getString(Context context, MetaData key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// get and toString turn a number or boolean in the manifest into its text, for example
			// true into "true".
			Object value = info.metaData == null ? null : info.metaData.get(key.name());
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives null, the same as a missing key.
			return null;
		}
	}
}
