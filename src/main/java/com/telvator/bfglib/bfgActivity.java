package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgPush.bfgPushManager;

/**
 * The bfgActivity is the only FragmentActivity you'll ever need.  It just needs to be inherited
 * by every Activity in your game.
 *
 */
public class bfgActivity extends FragmentActivity
{
    private BroadcastReceiver mScreenReceiver;
    private bfgReachability mReachabilityReceiver;
	private boolean mRaveIsEnabled = true;

    /**
     * Reapply the current configuration and display metrics to the resources.
     */
    private void updateDisplayConfiguration()
    {
        // Reapplies the current configuration and display metrics to the resources right after the
        // manager's creation hook.
        getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());
    }

	@Override
	public void finish()
	{
		super.finish();
		// Also reported from onBackPressed, whose default handling finishes the activity.
		// activityFinished can therefore run more than once for one activity.
		bfgManager.activityFinished(this);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		bfgManager.activityFinished(this);
	}
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		// Delegate to the manager
		bfgManager.activityCreated(this);
        updateDisplayConfiguration();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    
	    // The activity is started with a new intent when triggered by a push notification
	    // and is already running.
	    this.setIntent(intent);
	    bfgPushManager.reportPush(this, intent.getExtras());
	}
	
	@Override
	protected void onPause()
	{
		// This must be the first call
		super.onPause();

		bfgManager.pause(this);
	}
	
	@Override
	protected void onResume()
	{
		// This must be the first call
		super.onResume();

		// Delegate to the manager
		bfgManager.resume(this);
	}
	
	@Override
	protected void onStart()
	{
		// First!!
		super.onStart();
		bfgManager.start(this);
		
		// listen for screen on events
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenReceiver = new bfgScreenReceiver();
		// Registered in onStart and unregistered in onStop so the pair stays balanced; each start
		// creates a new receiver.
		registerReceiver(mScreenReceiver , screenStateFilter);

        // Unregistered in onStop together with the screen receiver.
        mReachabilityReceiver = bfgReachability.startMonitoringConnectivity(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(mScreenReceiver);
		unregisterReceiver(mReachabilityReceiver);
		bfgManager.stop(this);
	}

	/**
	 * @return Whether Rave scenes are enabled
	 */
	public boolean raveScenesEnabled() 
	{
		return mRaveIsEnabled;
	}

	/**
	 * @param enabled - Whether Rave scenes are enabled
	 */
	public void setEnableRave(boolean enabled) 
	{
		mRaveIsEnabled = enabled;
	}
}
