package jp.co.obnonix.id2.gcmplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
