package jp.telvadex.tracking.android.permission;

/**
 * The user's decision about sending; nothing is sent until the user agrees.
 */
public enum Status {
	undecided, agreed, refused;

	/**
	 * Only agreed allows sending; undecided sends as little as refused.
	 */
	public boolean isSend() {
		return this == agreed;
	}
}
