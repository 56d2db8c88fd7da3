/*
 * Server setting for the first-launch browser; only active lets TrackVirgin open it.
 */
package jp.telvadex.tracking.android.code;

public enum BrowserStatus {
	active, inactive
}
