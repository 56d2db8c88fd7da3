/*
 * Asks the user whether usage may be sent, and stores the answer as a Status name under KEY in the
 * library's preferences. setup shows the dialog only while no answer is stored; repair shows it
 * every time. Agreeing stores agreed and then starts tracking through GrandConnector; refusing
 * only stores refused.
 */
package jp.telvadex.tracking.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.telvadex.tracking.android.BrowserInterceptor;
import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * Asks the user whether the app may send its usage, and keeps the answer.
 */
public class PermissionProxy {
	private static final String KEY = "permissionStatus";

	public static Status getStatus(Context context) {
		// With nothing stored, the status is undecided; Status.valueOf throws on text that is not
		// a Status name.
		return Status.valueOf(MetaDataProxy.getPreferences(context).getString(KEY, Status.undecided.name()));
	}

	/**
	 * Shows the dialog only while no decision is stored.
	 */
	public void setup(DialogType type, Activity activity, BrowserInterceptor interceptor) {
		if (getStatus(activity) == Status.undecided) {
			show(type, activity, interceptor);
		}
	}

	/**
	 * Shows the dialog again whatever is stored.
	 */
	public void repair(DialogType type, Activity activity, BrowserInterceptor interceptor) {
		show(type, activity, interceptor);
	}

	private void show(final DialogType type, final Activity activity, final BrowserInterceptor interceptor) {
		// Posted to the UI thread, so setup and repair can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog cannot be cancelled, so it closes only through a button; the inform
				// form has only the positive button.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
				builder.setMessage("アプリの利用状況を送信します。");
				builder.setPositiveButton(type == DialogType.confirm ? "同意する" : "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The answer is stored first; tracking then starts with the
								// application context rather than the activity.
								store(activity, Status.agreed);
								GrandConnector.track(activity.getApplicationContext(), interceptor);
							}
						});
				if (type == DialogType.confirm) {
					builder.setNegativeButton("同意しない", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Once refused is stored, setup shows nothing more; only repair asks
							// again.
							store(activity, Status.refused);
						}
					});
				}
				builder.show();
			}
		});
	}

	private static void store(Context context, Status status) {
		MetaDataProxy.getPreferences(context).edit().putString(KEY, status.name()).commit();
	}
}
