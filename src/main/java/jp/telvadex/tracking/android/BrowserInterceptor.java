/*
 * Hook passed into the browser-opening code so a caller can supply its own startActivity.
 */
package jp.telvadex.tracking.android;

import android.content.Context;

public interface BrowserInterceptor {
	void startActivity(Context context);
}
