package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms bfgLocalNotificationManager sets and posts their notifications; after a
 * reboot, when alarms are lost, sets them all again.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (bfgLocalNotificationManager.sharedInstance() == null) {
			bfgLocalNotificationManager.initializeWithContext(context);
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			bfgLocalNotificationManager.sharedInstance().setAllNotificationAlarms();
		} else {
			bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
		}
	}
}
