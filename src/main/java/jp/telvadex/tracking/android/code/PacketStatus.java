/*
 * Stored track-packet state; Rest.track sends only while active, then stores inactive.
 */
package jp.telvadex.tracking.android.code;

public enum PacketStatus {
	active, inactive
}
