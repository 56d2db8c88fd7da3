/*
 * Bridges a Unity game to Google Cloud Messaging registration. A Unity script takes the singleton,
 * calls initialize with a game object and two callback method names, and then calls registID or
 * unregistID. registID first looks for an ID cached in shared preferences under the current
 * versionCode. If it finds one, it calls back with an empty string; otherwise a background task
 * registers with GCM and sends the new ID to the callback. Only storeRegistrationId writes that
 * cache, and nothing inside this class calls it. Every path takes its context from
 * UnityPlayer.currentActivity.
 */
package jp.co.obnonix.id2.gcmplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GCMPlugin {
	/**
	 * Created lazily by GetInstance, so the callback names set by initialize live on this one
	 * shared instance.
	 */
	private static GCMPlugin Instance = null;
	private static final String TAG = "GCMPlugin";
	/**
	 * Request code handed to the Play Services resolution dialog along with the error code.
	 */
	private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Keys in the preferences file named after this class; the version key ties a stored ID to the
	 * versionCode it was saved under.
	 */
	private final String PROPERTY_REG_ID = "registration_id";
	private final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Targets for UnitySendMessage; they stay empty strings until initialize runs.
	 */
	private String gameObjectName = "";
	private String methodName = "";
	
	private String methodNameForUnregist = "";
	
	public static GCMPlugin GetInstance() {
		if(Instance==null) {
			Instance = new GCMPlugin();
		}
		return Instance;
	}
	
	/**
	 * Returns true only when Play Services reports SUCCESS. Any other code returns false, after
	 * either showing the resolution dialog (user-recoverable errors) or just logging.
	 */
	public boolean checkGooglePlayService() {
		Activity activity = UnityPlayer.currentActivity;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if(resultCode != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}else{
				Output("This device is not supported.");
			}
			return false;
		}
		return true;
	}
	
	public void initialize(String gameObjectNameValue , String methodNameValue , String methodNameForUnregistValue ) {
		Output("initialize GCMPlugin:" + gameObjectNameValue + "." + methodNameValue + " , " + methodNameForUnregistValue);
		gameObjectName = gameObjectNameValue;
		methodName = methodNameValue;
		methodNameForUnregist  = methodNameForUnregistValue;
	}

	/**
	 * With a valid cached ID, the callback gets an empty string rather than the ID itself, and
	 * SenderID is used only on the uncached path.
	 */
	public void registID(String SenderID) {
		String regid = getRegistrationID();
		if(regid.length() > 0) {
			requestNoSendRegistrationId();
		}else{
			registerInBackground(SenderID);
		}
	}
	
	
	/**
	 * SenderID is ignored, because the unregister call takes no sender.
	 */
	public void unregistID(String SenderID) {
		unregisterInBackground();
	}
	
	/**
	 * The only writer of the cache: a later registID finds an ID only after the caller has passed
	 * it back through here.
	 */
	public void storeRegistrationId(String regId) {
		Activity activity = UnityPlayer.currentActivity;
		storeRegistrationId(activity , regId);
	}
	
	private GoogleCloudMessaging getGCMInstance(Activity activity){
		return GoogleCloudMessaging.getInstance(activity);
	}

	
	
	/**
	 * The AsyncTask is built and executed on the UI thread, while doInBackground blocks on the
	 * network. If no Unity activity exists, nothing runs and no callback is made.
	 */
	private void registerInBackground(final String SenderID) {
		Output("start register in background:" + SenderID );
		final Activity activity = UnityPlayer.currentActivity;
		if(activity!=null) {
	        activity.runOnUiThread(new Runnable() {
	            @Override
	             public void run() {
		        	@SuppressWarnings("unchecked")
					AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
		        		@Override
		        		protected String doInBackground(String... params) {
		        			String msg = "";
		        			try {
		        		        Activity activity = UnityPlayer.currentActivity;
		        				GoogleCloudMessaging gcm = getGCMInstance(activity);
		        				Output("params:" + params[0]);
		        				// Blocking network call; on IOException no callback reaches Unity,
		        				// and the error is logged.
		        				String regid = gcm.register(params[0]);
		        				msg = "success:" + regid;
		        				// Runs on the background thread, so Unity receives the ID through
		        				// UnitySendMessage, not on its own thread.
		        				requestSendRegistrationId(regid);
		        			}catch(IOException ex) {
		        				msg = "Error :" + ex.getMessage();
		        				
		        			}
		        			Output(msg);
		        			return msg;
		        		}
		        	};
		        	task.execute(SenderID);
	            }
	        });
		}
	}
	
	/**
	 * On success msg stays empty, so the log line is blank and the unregister callback gets an
	 * empty string. On IOException no callback is sent.
	 */
	private void unregisterInBackground() {
		Output("start unregister in background:" );
		final Activity activity = UnityPlayer.currentActivity;
		if(activity!=null) {
	        activity.runOnUiThread(new Runnable() {
	            @Override
	             public void run() {
		        	@SuppressWarnings("unchecked")
					AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
		        		@Override
		        		protected String doInBackground(String... params) {
		        			String msg = "";
		        			try {
		        		        Activity activity = UnityPlayer.currentActivity;
		        				GoogleCloudMessaging gcm = getGCMInstance(activity);
		        				gcm.unregister();
		        				unrequestSendRegistrationId();
		        			}catch(IOException ex) {
		        				msg = "Error :" + ex.getMessage();
		        			}
		        			Output(msg);
		        			return msg;
		        		}
		        	};
		        	// doInBackground ignores its parameter, so an empty string is passed.
		        	task.execute("");
	            }
	        });
		}
	}

	
	/**
	 * Returns "" when nothing is stored or the stored version differs, which makes registID
	 * register again. For example, an ID saved at versionCode 3 is dropped once the app reports 4.
	 * A missing version key reads as Integer.MIN_VALUE, which a normal versionCode won't equal.
	 */
	private String getRegistrationID() {
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences prefs = getGCMPreferences(activity);
		String registrationID = prefs.getString(PROPERTY_REG_ID, "");
		if(registrationID == null || registrationID.length() <= 0) {
			Output("Registration not found.");
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(activity);
		if (registeredVersion != currentVersion) {
			Output("App version changed.");
			return "";
		}
		Output("return RegistrationID:" + registrationID );
		return registrationID;
	}
	
	private SharedPreferences getGCMPreferences(Activity activity) {
	    return activity.getSharedPreferences(GCMPlugin.class.getSimpleName(), Context.MODE_PRIVATE );
	}
	
	/**
	 * A NameNotFoundException for the app's own package is rethrown unchecked to the caller.
	 */
	private int getAppVersion(Activity activity) {
	    try {
	        Context context = activity.getApplicationContext();
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private void storeRegistrationId(Activity activity , String regId) {
	    final SharedPreferences prefs = getGCMPreferences(activity);
	    int appVersion = getAppVersion(activity);
	    Output("Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously, so the ID is on disk before this returns.
	    editor.commit();
	}
	
	private void requestSendRegistrationId(String regID) {
		// Only null names skip the send. Before initialize the names are empty strings, so the
		// message still goes out, with empty names.
		if(gameObjectName==null || methodName==null) {
		}else{
			Output("requestSend:" + gameObjectName + "." + methodName + "[" + regID + "]");
			UnityPlayer.UnitySendMessage(gameObjectName, methodName, regID);
		}
	}

	/**
	 * An empty string is the signal that an ID was already cached.
	 */
	private void requestNoSendRegistrationId() {
		requestSendRegistrationId("");
	}
	
	private void unrequestSendRegistrationId() {
		if(gameObjectName==null || methodNameForUnregist==null) {
		}else{
			Output("requestSend(unregist):" + gameObjectName + "." + methodNameForUnregist );
			UnityPlayer.UnitySendMessage(gameObjectName, methodNameForUnregist, "");
		}
	}
	
	private void Output(String message) {
	    Log.d(TAG, message);
	}
}
