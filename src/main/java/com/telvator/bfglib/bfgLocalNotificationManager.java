/*
 * Schedules, delivers and cancels local notifications that persist across restarts. Each one is
 * kept as a Hashtable in a list saved through bfgSettings. A single shared instance is made by
 * initializeWithContext and reached through sharedInstance. Scheduling stores the entry, writes
 * settings and sets an AlarmManager alarm whose PendingIntent carries the notification id in its
 * data URI. processAlarmIntent takes such an intent, looks the id up, shows the notification
 * through bfgNotification and removes the entry. Cancelling undoes all three: the alarm, the
 * stored entry and any notification already shown.
 */
package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

public class bfgLocalNotificationManager {
	
	protected static final String TAG = "LocalNotifications";
	/**
	 * These are the keys of each stored notification Hashtable. Renaming a key orphans entries
	 * already persisted under the old one.
	 */
	private static final String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";
	private static final String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";
	private static final String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";
	private static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
	private static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
	private static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
	private static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
	private static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";
	
	protected static bfgLocalNotificationManager sSharedInstance = null;
	
	protected String mApplicationPackageName;
	/**
	 * Holds the next automatic id. It counts down from -1, so generated ids are negative: -1, -2,
	 * -3.
	 */
	protected long mLocalNotificationSequenceId = -1;
	protected Vector<Hashtable<String, Object>> mLocalNotificationSet = null;
	
	protected bfgLocalNotificationManager(Context context) {
        
		// Every system-service lookup in this class goes through bfgManager's working context, so
		// that context is set before anything else.
		bfgManager.setWorkingContext(context);
		
		if (bfgManager.getWorkingContext() == null){
			bfgLog.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
		}
		else{
			
			// Set the package name which will be used to filter incoming intents.
			mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();
			
			// Recover stored bfgSettings.
			bfgSettings.initialize();
			// -1 is the default when nothing is stored yet.
			mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1);
			mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
			if (mLocalNotificationSet == null) {
				mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
				bfgSettings.set("local_notification_set", mLocalNotificationSet);
			}
		}
    }
	
	/**
	 * Writes settings through onDestroy, then clears the instance so a later initializeWithContext
	 * builds a fresh one from stored settings.
	 */
	public synchronized static void destroy() {
		if (sSharedInstance != null) {
			sSharedInstance.onDestroy();
			sSharedInstance = null;
		}
	}
	
	/**
	 * Returns true when an instance already exists or was just made, and false only for a null
	 * context. A second call with another context is ignored.
	 */
	public static synchronized boolean initializeWithContext(Context context) {
		boolean success = true;
		
		if (sSharedInstance != null) {
			bfgLog.d(TAG, "Skipping bfgLocalNotificationManager initialization: Already initialized.");
			
		} else if (context == null) {
			bfgLog.d(TAG, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required.");
			success = false;			
			
		} else {
			sSharedInstance = new bfgLocalNotificationManager(context);
			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
		}
		
		return success;
	}
	
	/**
	 * Null until initializeWithContext succeeds.
	 */
	public static bfgLocalNotificationManager sharedInstance() {
		return sSharedInstance;
	}
	
	/**
	 * The alarm cancel and the notification-bar cancel are issued whether or not the id is stored.
	 * Only the settings write depends on finding the entry.
	 */
	public void cancelNotification(long notificationId) {
		PendingIntent pendingIntent = getPendingIntentFromId(notificationId);
		
		// Cancel any scheduled delivery of this notification.
        AlarmManager alarmService = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
		// Matches the scheduled alarm because getPendingIntentFromId rebuilds an equal intent,
		// with the same receiver and the same data URI.
		alarmService.cancel(pendingIntent);
		
		// Remove this notification from the set of local notifications and update bfgSettings accordingly.
		Hashtable<String, Object> notification = findNotification(notificationId);
		if (notification != null) {
			mLocalNotificationSet.remove(notification);
			bfgSettings.write();
		}
		
		// Remove this notification if it has already been delivered (and is thus visible in the system's notification bar).
		NotificationManager notificationService = (NotificationManager) bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Shown notifications use the id truncated to int, the same value
		// submitNotificationInternal receives, so this cast must stay the same.
		notificationService.cancel((int) notificationId);
	}
	
	protected Hashtable<String, Object> findNotification(long notificationId) {
		Hashtable<String, Object> notification = null;
		
		if (mLocalNotificationSet != null) {
			for (Hashtable<String, Object> aLocalNotificationSet : mLocalNotificationSet) {
				if (aLocalNotificationSet != null) {
					// Compares through Number so any boxed numeric type matches. An entry without
					// the id key would throw here.
					if (notificationId == ((Number) aLocalNotificationSet.get(NOTIFICATION_ATTRIBUTE_ID)).longValue()) {
						notification = aLocalNotificationSet;
						break;
					}
				}
			}
			
		} else {
			bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
		}
		
		return notification;
	}
	
	protected PendingIntent getPendingIntentFromId(long notificationId) {
		String notificationIdAsString = Long.toString(notificationId);
		Uri.Builder uriBuilder = new Uri.Builder();
		// The id goes into the data URI because PendingIntent equality compares intent data but
		// not extras. Since every request code is 0, this is what keeps alarms apart; for id -2
		// the path is /-2.
		uriBuilder.scheme("https").authority(mApplicationPackageName).appendPath(notificationIdAsString);

		Intent loopbackIntent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
		loopbackIntent.setData(uriBuilder.build());

		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same URI, so scheduling
		// and cancelling refer to the same one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, loopbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	
	protected void onDestroy() {
		// Update bfgSettings with changes due to local notifications.
		bfgSettings.write();
	}
	
	protected void processAlarmIntent(Intent intent) {
		Uri intentData = intent.getData();
		String intentAuthority = intentData.getAuthority();
		// Only URIs whose authority is this package, as built by getPendingIntentFromId, are
		// handled, and the comparison ignores case.
		if (mApplicationPackageName.equalsIgnoreCase(intentAuthority) == false) {
			bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
			return;
		}
		
		// A scheduled bfgNotification alarm has gone off. Deliver the actual
		// bfgNotification to the system's notification bar.
		String intentPath = intentData.getPath();
		// Drops the leading slash, so the path /-2 yields "-2" and the id -2. A non-numeric path
		// throws NumberFormatException.
		String notificationIdAsString = intentPath.substring(1);
		long notificationId = Long.parseLong(notificationIdAsString);
		Hashtable<String, Object> notification = findNotification(notificationId);
		if (notification == null) {
			bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
			
		} else {
			String title = (String) notification.get(NOTIFICATION_ATTRIBUTE_TITLE);
			String content = (String) notification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
			int iconResourceId = (Integer) notification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID);
			String intentString = (String) notification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
			boolean autoCancel = (Boolean) notification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);
			Intent clickIntent = null;
			
			// An empty string means scheduleNotification got no intent, so the app's launch intent
			// is used instead. If the stored string fails to parse, clickIntent stays null and the
			// notification has no click action.
			if (!intentString.equalsIgnoreCase("")) {
				try {
			        clickIntent = Intent.parseUri(intentString, 0);
				} catch (URISyntaxException exception) {
					bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
				}
			} else {
				clickIntent = bfgManager.getWorkingContext().getPackageManager().getLaunchIntentForPackage(mApplicationPackageName);
			}
			// The notification id passes as an int, with the same truncation the cancel path uses.
			submitNotificationInternal(title, content, iconResourceId, (int) notificationId, clickIntent, autoCancel);
						
			// The alarm has fulfilled its purpose. Remove the notification from the local notification set and update bfgSettings accordingly.
			mLocalNotificationSet.remove(notification);
			bfgSettings.write();
		}
	}
	
	public long scheduleNotification(String title, String content, int notificationIconResId, long notificationId, Intent intent, long epochTimeInMilliseconds, boolean autoCancel) {
		
		// Cancel any pre-existing notification with the given notification id.
		cancelNotification(notificationId);
		
		// Store the Intent in a string so we can rebuild a copy of it when the notification is delivered.
		String intentString = "";
		if (intent != null) {
			int flags = 0;
			// Flags 0 gives the URI form that Intent.parseUri with flags 0 in processAlarmIntent
			// reads back.
			intentString = intent.toUri(flags);
		}
		
		// Store this notification using a dictionary.
		Hashtable<String, Object> notification = new Hashtable<String, Object>();
		// Hashtable rejects null values, so a null title or content throws NullPointerException
		// here.
		notification.put(NOTIFICATION_ATTRIBUTE_ID, new Long(notificationId));
		notification.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
		notification.put(NOTIFICATION_ATTRIBUTE_CONTENT, content);
		notification.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, notificationIconResId);
		notification.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intentString);
		notification.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, new Long(epochTimeInMilliseconds));
		notification.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoCancel);
		mLocalNotificationSet.add(notification);
		// Persisted before the alarm is set, so the entry exists when the alarm fires.
		bfgSettings.write();
		
		// Schedule an alarm for this notification.
		setNotificationAlarm(notification);
		return notificationId;
	}
	
	public long scheduleNotification(String title, String content, int notificationIconResId, Intent intent, long epochTimeInMilliseconds, boolean autoCancel) {
		// Post-decrement: with the counter at -1, this notification gets -1 and the counter
		// becomes -2. The new counter is only set here; the settings write inside the called
		// overload saves it.
		long notificationId = mLocalNotificationSequenceId--;
		bfgSettings.set("local_notification_sequence_id", mLocalNotificationSequenceId);
		return scheduleNotification(title, content, notificationIconResId, notificationId, intent, epochTimeInMilliseconds, autoCancel);
	}
	
	/**
	 * Registers an alarm again for every stored entry. An entry whose time has already passed
	 * fires right away.
	 */
	protected void setAllNotificationAlarms() {	
		if (mLocalNotificationSet != null) {
			for (Hashtable<String, Object> aLocalNotificationSet : mLocalNotificationSet) {
				if (aLocalNotificationSet != null) {
					setNotificationAlarm(aLocalNotificationSet);
				}
			}
		}
	}
	
	protected void setNotificationAlarm(Hashtable<String, Object> notification) {
		if (notification == null) {
			bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
			
		} else {
			long notificationId = ((Number) notification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
			long epochTimeInMilliseconds = ((Number) notification.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();
			PendingIntent intent = getPendingIntentFromId(notificationId);
	
			AlarmManager alarmService = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock milliseconds and does not wake a sleeping device. Setting an
			// alarm again for an equal PendingIntent replaces the earlier alarm.
			alarmService.set(AlarmManager.RTC, epochTimeInMilliseconds, intent);
		}
	}
	
	protected void submitNotificationInternal(String title, String content, int notificationIconResId, int notificationId, Intent intent, boolean autoCancel) {
		PendingIntent clickInvocationIntent = null;
		if (intent != null){
			// Sets openedFromLocal on the given intent object itself before wrapping it, so the
			// launched activity receives the extra.
			intent.putExtra("openedFromLocal", true);
			// With request code 0 and FLAG_UPDATE_CURRENT, click intents that compare equal share
			// one PendingIntent, and the newest extras replace the older ones.
			clickInvocationIntent = PendingIntent.getActivity(bfgManager.getWorkingContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		bfgNotification.submitNotification(bfgManager.getWorkingContext(), notificationId, title, content, notificationIconResId, null, null, null, null, clickInvocationIntent, autoCancel);
	}
}
