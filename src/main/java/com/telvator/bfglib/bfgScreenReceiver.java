package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Registered by bfgActivity while started, for SCREEN_ON and SCREEN_OFF. The app-level pause and
 * resume come from the activity lifecycle, so it only logs the change.
 */
public class bfgScreenReceiver extends BroadcastReceiver
{
	private static final String TAG = "bfgScreenReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		bfgLog.debug(TAG, "Screen state: " + intent.getAction());
	}
}
