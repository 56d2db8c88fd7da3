/*
 * Handles the install-referrer broadcast. It strips a "#mark#" segment from the decoded referrer
 * and stores the mark and the re-encoded remainder in preferences. When the remainder matches the
 * referrer meta-data value, ignoring case, it opens the browser through ReceiverVirgin. Whenever a
 * mark is stored, from this broadcast or an earlier one, it sends the referrer on a background
 * thread.
 */
package jp.telvadex.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.Encoder;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

public class GrandInstallReceiver extends BroadcastReceiver {

	/**
	 * Preference keys for the cleaned referrer and the extracted mark.
	 */
	public static final String REFERRER = "Referrer";
	public static final String MARK = "Mark";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.setup(context);
		String referrer = getReferrer(context, intent.getExtras().getString("referrer"));
		SharedPreferences sp = MetaDataProxy.getPreferences(context);

		// An empty referrer is not stored and skips the meta-data match.
		if (referrer != null && referrer.length() > 0) {
			sp.edit().putString(REFERRER, referrer).commit();

			String referrerMeta = MetaDataProxy.getString(context, MetaData.referrer);
			if (referrerMeta == null || referrerMeta.length() == 0) {
				Logger.info(MetaData.referrer.name(), "null");
			} else {
				if (referrerMeta.equalsIgnoreCase(referrer)) {
					ReceiverVirgin virgin = new ReceiverVirgin();
					virgin.openBrowser(context);
				} else {
					Logger.info(MetaData.referrer.name(), referrerMeta);
					Logger.info("referrer", referrer);
				}
			}
		}

		// The mark is read back from preferences, so a mark saved by an earlier broadcast also
		// triggers the send.
		String mark = sp.getString(MARK, "");
		if (mark != null && mark.length() > 0) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ReceiverVirgin virgin = new ReceiverVirgin();
						virgin.sendReferrer(context);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Referrer", "アプリ起動に失敗しました", e);
					}
				}
			});
			thread.start();
			Logger.info("mark", mark);
		}
	}

	/**
	 * Returns null when no referrer has been stored.
	 */
	public static String getReferrer(Context context) {
		return MetaDataProxy.getPreferences(context).getString(REFERRER, null);
	}

	// Stores the text between '#' marks as the mark and returns the referrer without it
	private String getReferrer(Context context, String value) {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		Pattern pattern = Pattern.compile("#(.+?)#");
		Matcher matcher = pattern.matcher(Encoder.decode(value));

		if (matcher.find()) {
			sp.edit().putString(MARK, matcher.group(1)).commit();
		}
		return Encoder.encode(matcher.replaceAll(""));
	}
}
