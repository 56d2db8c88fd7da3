package jp.co.obnonix.id2.gallopracer;

/**Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
