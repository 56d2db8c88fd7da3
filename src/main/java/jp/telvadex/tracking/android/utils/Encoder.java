/*
 * URL-encodes and decodes text as UTF-8, as URLEncoder does, so a space becomes '+'.
 */
package jp.telvadex.tracking.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding in UTF-8.
 */
public final class Encoder {
	private static final String CHARSET = "UTF-8";

	private Encoder() {}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
