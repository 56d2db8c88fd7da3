package jp.telvadex.tracking.android.bland;

/**
 * The library's brand texts; {@code name} is used in log tags.
 */
public enum Service {
	/**
	 * The only constant; its text is the tag of this library's log lines.
	 */
	name("GrandTracking");

	private final String text;

	Service(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
