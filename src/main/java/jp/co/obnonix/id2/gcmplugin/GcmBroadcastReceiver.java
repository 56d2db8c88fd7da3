package jp.co.obnonix.id2.gcmplugin;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each to GcmIntentService under a wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent, with its extras, is redirected to GcmIntentService; the wake lock holds
		// until completeWakefulIntent releases it.
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
	}
}
