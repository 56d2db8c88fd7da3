package jp.telvadex.tracking.android.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XmlSupport {
	private XmlSupport() {}

	/**
	 * The text of the first element with that tag, null when the xml or the element is absent.
	 */
	public static String parse(String xml, String tag) {
		if (xml == null) {
			return null;
		}
		// The tag is quoted so its characters match literally. The lazy group with DOTALL takes
		// the first element's text, even across lines, and the text is trimmed.
		Matcher matcher = Pattern.compile("<" + Pattern.quote(tag) + ">(.*?)</" + Pattern.quote(tag) + ">",
				Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1).trim() : null;
	}
}
