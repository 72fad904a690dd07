package com.telvator.bfglib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered on the parent activity while the keyguard held back the app-level resume. When the
 * user unlocks the device it performs that resume for the parent activity.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
		Activity parent = bfgManager.getParentViewController();
		if (manager != null && parent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
		{
			manager.attemptToResumeApplication(parent);
		}
	}
}
