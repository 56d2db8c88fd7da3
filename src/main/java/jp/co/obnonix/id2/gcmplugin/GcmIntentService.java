/*
 * Handles message intents that a wakeful broadcast receiver hands over, and turns each non-empty
 * one into a single system notification. The title comes from the "title" extra, falling back to a
 * fixed default, and the body from the "msg" extra. The GCM message type only decides which text
 * is shown. Tapping the notification opens the running Unity activity's class, or a fixed class
 * loaded by name when no Unity activity exists.
 */
package jp.co.obnonix.id2.gcmplugin;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class GcmIntentService extends IntentService {
	/**
	 * Every notification uses this id, so each new one replaces the one before it.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	private final String TAG = "GcmIntentService";
	/**
	 * Loaded by reflection only when UnityPlayer has no current activity.
	 */
	private final String TargetClassName = "jp.co.obnonix.id2.gallopracer.InAppPurchaseActivity";
	private NotificationManager mNotificationManager;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG , "onHandleIntent:" + intent.toString() );
		Bundle extras = intent.getExtras();
		Log.d(TAG , "extras:" + extras.toString() );
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		if (!extras.isEmpty()) {
			String message = gcm.getMessageType(intent);
			Log.d(TAG , "message:" + message );
			
			String title = extras.getString("title");
			if(title==null || title.length()<=0) {
				title = "GallopRacer";
			}
			String msg = extras.getString("msg");
			
			if ("send_error".equals(message)) {
				sendNotification(title , "Send error: " + extras.toString());
			} else if ("deleted_messages".equals(message)) {
				sendNotification(title , "Deleted messages on server: " + extras.toString());
			} else if ("gcm".equals(message)) {
				sendNotification(title , msg);
				Log.i(TAG, "Received: " + extras.toString());
			}else{
				sendNotification(title , msg);
				Log.i(TAG, "Received(else): " + title + " | " + msg );
			}
		}
		// Releases the wake lock taken by the receiver. It is also reached when extras are empty
		// and no notification is posted.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
		
	}

	
	/**
	 * If the fallback class can't be loaded, it returns without posting anything.
	 */
	private void sendNotification(String title , String msg) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Class<?> target;
		
		// Without a running Unity activity, open the fixed target activity instead
		if(UnityPlayer.currentActivity==null) {
			target = null;
			try {
				Log.d(TAG , "target class name:" + TargetClassName );
				target = Class.forName(TargetClassName);
			}catch(Exception e) {
				Log.d(TAG , "not found class info" );
				return;
			}
		}else{
			target = UnityPlayer.currentActivity.getClass();
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, target), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		// The icon is looked up by name in the host app's drawables, so it is resolved at run
		// time.
		int id = getResources().getIdentifier("app_icon", "drawable", getPackageName());
		mBuilder.setSmallIcon( id );
		mBuilder.setContentTitle(title);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		mBuilder.setContentText(msg);
		// Auto-cancel removes the notification once it is tapped.
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID , mBuilder.build() );
	}
}
