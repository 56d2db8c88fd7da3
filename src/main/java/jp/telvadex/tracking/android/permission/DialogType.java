package jp.telvadex.tracking.android.permission;

/**
 * The forms of the permission dialog.
 */
public enum DialogType {
	/** Asks the user to agree or refuse. */
	confirm,
	/** Only informs the user; closing it agrees. */
	inform
}
