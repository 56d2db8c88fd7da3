package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.BrowserStatus;
import jp.telvadex.tracking.android.code.PacketStatus;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;
import jp.telvadex.tracking.android.utils.XmlSupport;

/**
 * Holds app-level settings: browser status, a browser version string and packet status. generate
 * fetches the status XML through Rest.getAppStatus and parses three fields. If any step fails, it
 * falls back to browser inactive and packet active. The packet status that is actually kept comes
 * from preferences, and save resets it to active whenever the installed versionCode changes.
 */
public class Application implements Serializable {
	private static final long serialVersionUID = 1L;
	private BrowserStatus browserStatus = null;
	private String notOpenBrowserVersion = null;
	private PacketStatus packetStatus = null;

	public final BrowserStatus getBrowserStatus() {
		return browserStatus;
	}

	public final void setBrowserStatus(BrowserStatus value) {
		browserStatus = value;
	}

	/**
	 * A null or empty string leaves the current value. An unknown name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public final void setBrowserStatus(String value) {
		if (value != null && !value.equals("")) {
			this.browserStatus = BrowserStatus.valueOf(value);
		}
	}

	public final String getNotOpenBrowserVersion() {
		return notOpenBrowserVersion;
	}

	public final void setNotOpenBrowserVersion(String value) {
		notOpenBrowserVersion = value;
	}

	public final PacketStatus getPacketStatus() {
		return packetStatus;
	}

	public final void setPacketStatus(PacketStatus value) {
		packetStatus = value;
	}

	public final void setPacketStatus(String value) {
		if (value != null && !value.equals("")) {
			this.packetStatus = PacketStatus.valueOf(value);
		}
	}

	/**
	 * The packet value parsed from the response is only checked, since an unknown name throws into
	 * the fallback. It is then replaced by the stored preference, which defaults to active.
	 * Example: the server says inactive and preferences hold active, so the app gets active.
	 */
	public static final Application generate(Context context) {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		Rest rest = new Rest(context);
		Application app = new Application();
		String response = rest.getAppStatus();
		try {
			BrowserStatus browser = BrowserStatus.valueOf(XmlSupport.parse(response, "browserStatus"));
			String notOpenBrowserVersion = XmlSupport.parse(response, "notOpenBrowserVersion");
			PacketStatus packet = PacketStatus.valueOf(XmlSupport.parse(response, "packetStatus"));
			packet = PacketStatus.valueOf(sp.getString("packetStatus", PacketStatus.active.name()));
			app.setBrowserStatus(browser);
			app.setNotOpenBrowserVersion(notOpenBrowserVersion);
			app.setPacketStatus(packet);
			app.save(context);
		} catch (Exception e) {
			Logger.warn(Service.name.getText(), "アプリケーションの通信設定取得に失敗しました。");
			BrowserStatus browser = BrowserStatus.inactive;
			PacketStatus packet = PacketStatus.active;
			app.setBrowserStatus(browser);
			app.setPacketStatus(packet);
			app.save(context);
		}
		return app;
	}

	/**
	 * Writes packetStatus first; on a version change it overwrites it with active. Example: the
	 * stored appVersion defaults to 0, so a first run at versionCode 5 stores 5 and sets active. A
	 * missing package is only logged.
	 */
	private void save(Context context) {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		sp.edit().putString("packetStatus", getPacketStatus().name()).commit();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			int version = packageInfo.versionCode;
			// A new app version resets the stored packet status
			if (version != sp.getInt("appVersion", 0)) {
				sp.edit().putInt("appVersion", version).commit();
				sp.edit().putString("packetStatus", PacketStatus.active.name()).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(Service.name.getText(), "メタデータにアプリバージョン情報が存在しません。", e);
		}
	}
}
