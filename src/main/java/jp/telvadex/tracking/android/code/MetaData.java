package jp.telvadex.tracking.android.code;

/**
 * The settings the library reads from the app manifest's {@code <meta-data>}, each under its own name.
 */
public enum MetaData {
	/** The install referrer that opens the browser when it arrives. */
	referrer,
	/** The app's id on the tracking server. */
	appId,
	/** The tracking server's base URL. */
	serverUrl,
	/** "true" opens the browser on the first launch without waiting for the server's settings. */
	openBrowserByForce
}
