/*
 * Reports how the device is connected and optionally watches for changes.
 * reachabilityForInternetConnection asks ConnectivityManager through bfgManager's working context,
 * or through the context kept by startMonitoringConnectivity when there is none. The receiver that
 * method registers turns each connectivity broadcast into a notification.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's connection: 0 none, 1 Wi-Fi, 2 any other (mobile) network. While
 * registered through startMonitoringConnectivity it posts BFG_REACHABILITY_CHANGED_NOTIFICATION on
 * every connectivity change.
 */
public class bfgReachability extends BroadcastReceiver
{
	/**
	 * Values returned by reachabilityForInternetConnection.
	 */
	private static final int NOT_REACHABLE = 0;
	private static final int REACHABLE_VIA_WIFI = 1;
	private static final int REACHABLE_VIA_WWAN = 2;

	/**
	 * Application context from the last startMonitoringConnectivity call; it is the fallback when
	 * bfgManager has no working context.
	 */
	private static Context sContext = null;

	public static int reachabilityForInternetConnection()
	{
		// With neither context available, the answer is 0, not an exception.
		Context context = bfgManager.getWorkingContext();
		if (context == null)
		{
			context = sContext;
		}
		if (context == null)
		{
			return NOT_REACHABLE;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null or not-yet-connected active network, such as one that is still connecting, counts
		// as 0.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			return NOT_REACHABLE;
		}
		// Only TYPE_WIFI gives 1; every other connected type gives 2.
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
	}

	/**
	 * The caller unregisters the returned receiver from the same context.
	 */
	public static bfgReachability startMonitoringConnectivity(Context context)
	{
		// The application context is stored so the static field never holds the caller's activity.
		sContext = context.getApplicationContext();
		bfgReachability receiver = new bfgReachability();
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		return receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center != null)
		{
			// The broadcast's content is ignored; listeners query
			// reachabilityForInternetConnection again to learn the new state.
			center.postNotification(NSNotification.notificationWithName("BFG_REACHABILITY_CHANGED_NOTIFICATION", null), 0);
		}
	}
}
