package jp.telvadex.tracking.android;

import android.content.Context;

import java.io.IOException;

/**
 * The install receiver's side of the first launch: the browser, and the referrer sent to the server.
 */
public class ReceiverVirgin {
	/**
	 * Opens the browser as TrackVirgin does, once.
	 */
	public void openBrowser(Context context) {
		// Both browser paths share TrackVirgin's launched flag, so only the first of them to run
		// opens it.
		if (TrackVirgin.isFirstLaunch(context)) {
			new TrackVirgin().openBrowserByForce(context, null);
		}
	}

	public void sendReferrer(Context context) throws IOException {
		new Rest(context).referrer();
	}
}
