package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.code.PacketStatus;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.utils.Encoder;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * One blocking HTTP call a method to the tracking server in the manifest's settings, each with the
 * app's id and this install's id.
 */
public class Rest {
	/**
	 * Preference key of a random per-install id, created on first use.
	 */
	private static final String INSTALL_ID = "installId";
	private final Context context;

	public Rest(Context context) {
		this.context = context;
	}

	/**
	 * The server's settings as XML, null when the server cannot be reached.
	 */
	public String getAppStatus() {
		try {
			return request("appStatus");
		} catch (IOException e) {
			Logger.warn(Service.name.getText(), "appStatus: " + e);
			return null;
		}
	}

	/**
	 * Sends the track packet while the stored packet status is active; once the server took it,
	 * the status is stored inactive.
	 */
	public void track() throws IOException {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		// With no stored status the packet counts as active, so a fresh install sends it.
		if (PacketStatus.valueOf(sp.getString("packetStatus", PacketStatus.active.name())) == PacketStatus.active) {
			request("track");
			// A failed request throws before this line, so the packet is sent again on the next
			// call.
			sp.edit().putString("packetStatus", PacketStatus.inactive.name()).commit();
		}
	}

	public void event(String eventCode, String memberId) throws IOException {
		request("event", "eventCode", eventCode, "memberId", memberId);
	}

	public void addCourse(String courseCode, String memberId) throws IOException {
		request("addCourse", "courseCode", courseCode, "memberId", memberId);
	}

	public void changeCourse(String courseCode, String memberId) throws IOException {
		request("changeCourse", "courseCode", courseCode, "memberId", memberId);
	}

	public void removeCourse(String courseCode, String memberId) throws IOException {
		request("removeCourse", "courseCode", courseCode, "memberId", memberId);
	}

	public void order(String orderId, int total, String memberId, GrandOrderDetail detail) throws IOException {
		// Each line adds its own item, price and quantity pairs. For example, coin_100 at 100
		// times 2 and coin_500 at 500 times 2 append
		// item=coin_100&price=100&quantity=2&item=coin_500&price=500&quantity=2. The total is sent
		// as given and is not checked against the lines.
		List<String> params = new ArrayList<String>(Arrays.asList("orderId", orderId, "total",
				String.valueOf(total), "memberId", memberId));
		for (GrandOrderDetail.Line line : detail.getLines()) {
			Collections.addAll(params, "item", line.item, "price", String.valueOf(line.price), "quantity",
					String.valueOf(line.quantity));
		}
		request("order", params.toArray(new String[0]));
	}

	/**
	 * Sends the stored install referrer and its mark.
	 */
	public void referrer() throws IOException {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		// A missing referrer or mark is sent as an empty value rather than left out, because the
		// default is empty, not null.
		request("referrer", "referrer", sp.getString(GrandInstallReceiver.REFERRER, ""), "mark",
				sp.getString(GrandInstallReceiver.MARK, ""));
	}

	/**
	 * The server's URL for that path, with the app's id, the install's id and the given name/value
	 * pairs; pairs whose value is null are left out.
	 */
	public String getUrl(String path, String... nameValues) {
		// The form is serverUrl/path?appId=encoded id&installId=id, followed by the pairs. Only
		// values are encoded; names are appended as given.
		StringBuilder url = new StringBuilder(MetaDataProxy.getString(context, MetaData.serverUrl)).append('/')
				.append(path).append("?appId=").append(Encoder.encode(MetaDataProxy.getString(context, MetaData.appId)))
				.append("&installId=").append(getInstallId(context));
		// Stepping by two while i + 1 is below the length drops a trailing name that has no value.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null) {
				url.append('&').append(nameValues[i]).append('=').append(Encoder.encode(nameValues[i + 1]));
			}
		}
		return url.toString();
	}

	private String request(String path, String... nameValues) throws IOException {
		// Any status other than 200 throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(getUrl(path, nameValues)).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(path + ": HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			// \\A matches only at the start, so next() returns the whole body; an empty body gives
			// "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			// Runs on success and on error alike.
			connection.disconnect();
		}
	}

	/**
	 * Synchronized so two first calls do not each create and store a different id. commit writes
	 * before the id is returned.
	 */
	private static synchronized String getInstallId(Context context) {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		String id = sp.getString(INSTALL_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(INSTALL_ID, id).commit();
		}
		return id;
	}
}
