/*
 * Tracks the lifecycle of every activity to decide when the app as a whole goes to the background
 * or comes back, and turns those moments into session start and end reporting, download checks, a
 * startup-settings fetch and the promo dashboard. The callbacks _start, _activityCreated, _resume,
 * _pause and _stop write status codes 0 to 4 into mNewActivityTable. Once every tracked activity
 * is stopped, _stop calls attemptToResignApplication, which dispatches bfg_app_pause. _resume
 * calls attemptToResumeApplication, which dispatches bfg_app_resume. setup registers this object
 * as observer of those and of the purchase notifications, so the notification_ handlers run the
 * session logic. mPurchaseState and sIsShowingNonBfgActivity keep trips to the store or to outside
 * activities from counting as a new session.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveSceneViewManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenter;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgpurchase.bfgVerificationAmazon;
import com.telvator.bfglib.bfgpurchase.bfgVerificationGoogle;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgreporting.bfgUAReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgThirdPartySDKUtils;
import com.telvator.bfglib.bfgutils.bfgUrlUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.upsight.android.analytics.internal.DispatcherService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgManagerInternal extends bfgManager
{
	private static final String TAG = "bfgManager";
	private static final boolean SHOW_ACTIVITY_TRACKING = false;

	/**
	 * Values of mPurchaseState: IN_PROGRESS makes both pause and resume skip their notifications,
	 * COMPLETED swallows the next resume notification and is then cleared to NONE, and a pause
	 * while COMPLETED also clears it to NONE.
	 */
	public static final int BFG_IAP_STATE_NONE			= 0;
	public static final int BFG_IAP_STATE_IN_PROGRESS	= 1;
	public static final int BFG_IAP_STATE_COMPLETED		= 2;

	/**
	 * Returned by currentUIType; DASHFULL and DASHWIN differ only by isWindowed, and both need a
	 * resumed bfgWebGDNViewController in the activity table.
	 */
	public static final int BFGDASH_UI_TYPE_DASHFULL	= 	1;
	public static final int BFGDASH_UI_TYPE_DASHWIN		= 	2;
	public static final int BFGDASH_UI_TYPE_NONE		= 	0;

	/**
	 * Short codes that currentUITypeAsString maps the UI types to, and that navigateToURL passes
	 * to replace_U1LINK_Keywords.
	 */
	public static final String BFGDASH_UI_TYPE_NONE_STRING		= "no";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING	= "fs";
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING	= "pm";
	public static final String BFGDASH_UI_TYPE_ADS_STRING		= "ad";

	/**
	 * Default minimum gap in seconds between two dashboard showings (3600 s is one hour), used
	 * when the dashboard_timeout setting is absent.
	 */
	private static final int BFGPROMODASHBOARD_TIMEOUT_SECS = 3600;

	/**
	 * Reference count for the download database: _resume opens and _pause closes, the database is
	 * created only when the count rises from 0 and closed only when it falls from 1.
	 */
	private int mDownloadDbOpenCount = 0;
	private bfgDownloadDb mDownloadDb;
	/**
	 * While true, a full pause only clears mActivityStateResumed without dispatching
	 * bfg_app_pause, and the following resume clears this flag instead of dispatching
	 * bfg_app_resume, so no session ends or starts.
	 */
	private static boolean sIsShowingNonBfgActivity = false;
	/**
	 * Reset to FAS by sessionStart and by failed navigation, set to gamefinder by the more-games
	 * flow.
	 */
	public String sessionEndEvent;
	/**
	 * Set by sessionStart to one of deep_link, push_notification, local_notification, launch or
	 * resume.
	 */
	public String sessionStartType;

	private static boolean sFromBFPush;
	/**
	 * The single intent whose push or deep-link extras have already been counted; compared by
	 * identity, so a later resume that brings back the same intent object is not reported as push
	 * or deep link again.
	 */
	private static Intent sIgnorePushDeepLinkForIntent;

	/**
	 * Receivers keyed by activity.toString(), so each key holds at most one registered receiver;
	 * _pause removes the entry.
	 */
	private HashMap<String, DownloadReceiver> mDownloadReceiverByActivity = new HashMap<String, DownloadReceiver>();
	private HashMap<String, bfgUserPresentReceiver> mBfgUserPresentByActivity = new HashMap<String, bfgUserPresentReceiver>();

	public static final String DEBUG = "debug";

	public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE = "download";
	public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE = "cancel";
	public static final String BFGMANAGER_MOREGAMES_MESSAGE = "download_bfg_app_strategy_guide_message";

	/**
	 * Created in setup on the calling thread's looper; _post and _postDelayed need setup to have
	 * run first.
	 */
	private Handler mEventHandler;
	/**
	 * Tracking id taken from the payload of the push that opened the session, as a decimal string.
	 */
	private String mPushId;
	private int mPurchaseState;

	/**
	 * True from an app resume until the next resign; _resume only tries an app resume while it is
	 * false, and _stop only resigns while it is true.
	 */
	boolean mActivityStateResumed;

	/**
	 * Set by sendContinueMessage and consumed by preLoadGDN, which clears it before doing
	 * anything.
	 */
	private boolean mShouldPreloadWebGDN;
	/**
	 * Language captured at resume so a warm resume can tell whether the preferred language
	 * changed.
	 */
	private CharSequence mDisplayLanguage;
	boolean mInitialized;

	/**
	 * True from setup until the first sendContinueMessage.
	 */
	boolean mIsColdStarting;
	/**
	 * Hidden WebView created by preLoadGDN and destroyed in notification_application_resigned.
	 */
	private static WebView sGdnLoader = null;
	private boolean mWindowed;
	/**
	 * Number of sessionStart calls since setup; zero marks the first session, which is reported as
	 * launch.
	 */
	private int mSessionCount;
	public String playSessionId;
	protected boolean mDisplayBranding;
	/**
	 * Keeps the session start event to one per session; cleared in sessionEnd, set in
	 * notification_bfgudid_updated.
	 */
	private boolean mSessionStartEventAlreadySent;

	/**
	 * Called from _stop once no tracked activity is running; decides whether this stop counts as
	 * the app leaving the foreground.
	 */
	public void attemptToResignApplication()
	{
		// The DispatcherService component disabled here is enabled again by _start under the same
		// condition.
		if (!bfgThirdPartySDKUtils.canInitializeUpsight(getBaseContext())) {
			bfgAppUtils.removeComponentFromManifest(getBaseContext(), new ComponentName(getBaseContext(), DispatcherService.class));
		}
		// A pause while a purchase is in progress dispatches nothing, so leaving for the store
		// screen does not end the session.
		if (mPurchaseState == BFG_IAP_STATE_IN_PROGRESS)
		{
			return;
		}
		
	    if (sIsShowingNonBfgActivity) {
            mActivityStateResumed = false;
            return;
        }

		// COMPLETED is cleared here as well, so the resume after this pause is handled as an
		// ordinary one; bfg_app_pause reaches notification_application_resigned through the
		// observer registered in setup.
		if (mPurchaseState == BFG_IAP_STATE_COMPLETED || mPurchaseState == BFG_IAP_STATE_NONE)
		{
			mPurchaseState = BFG_IAP_STATE_NONE;
			NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_pause", null));
			bfgLog.d(TAG, "BFG SDK - Application paused.");
		}
	}

	/**
	 * Stops the keyboard from being hidden automatically when this activity
	 * pauses or stops.
	 */
	public static void disableAutoKeyboardClosing(Activity activity)
	{
		// Keyed by the activity's hashCode; _activityFinished removes the entry, and with no
		// shared instance the call does nothing.
		if (sSharedInstance != null)
		{
			sSharedInstance.mNoKeyboardClosingActivityTable.put(activity.hashCode(), true);
		}
	}
	
	/**
	 * Called from both _pause and _stop, skipping activities registered through
	 * disableAutoKeyboardClosing.
	 */
	private static void _hideSoftKeyboard(Activity activity)
	{
		if (sSharedInstance != null && !sSharedInstance.mNoKeyboardClosingActivityTable.containsKey(activity.hashCode()))
		{
			bfgKeyboardUtils.hideSoftKeyboard(activity);
		}
	}
	
	void _activityCreated(Activity activity)
	{
		// Status 1 marks a created activity; allowAdd lets an untracked activity enter the table.
		updateActivityStatus(activity, 1, true);
	}
	
	/**
	 * Runs the task on the looper of the thread that called setup.
	 */
	void _post(Runnable task)
	{
		mEventHandler.post(task);
	}
	
	void _postDelayed(Runnable task, int msec)
	{
		mEventHandler.postDelayed(task, msec);
	}

	/**
	 * Unlike _post, drops the task silently when there is no parent activity.
	 */
	void _postRunnable(Runnable task)
	{
		final Activity activity = getParentViewController();
		if (activity != null)
		{
			activity.runOnUiThread(task);
		}
	}
	
	void _activityStarted(String activity)
	{
	}
	
	/**
	 * Per-activity resume: restarts MidaLor scenes, reattaches download tracking, marks the
	 * activity resumed and, if the app was in the background, tries an app resume unless the lock
	 * screen is up.
	 */
	void _resume(Activity activity)
	{
		Context appContext = getBaseContext();
		// Scenes are restarted only when their view manager reports STOPPED, pairing with the
		// onStop call in _pause.
		if (activity instanceof bfgActivity) 
		{
			bfgActivity bfgContext = (bfgActivity)activity;
			if( bfgContext.raveScenesEnabled() )
			{
				if (MidaLor.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STOPPED)
				{
					MidaLor.onStart( activity );
				}
			}
		}

		// Registration, database open and the download check run on every activity resume and are
		// undone in _pause; checking here picks up status changes recorded while no receiver was
		// registered.
		registerDownloadReceiver(activity);
		openDownloadDatabase(getParentViewController());
		checkDownloads();

        // Status 2 marks a resumed activity, the value getTopMostViewController and currentUIType
        // look for first.
        updateActivityStatus(activity, 2, true);
		// Only the first activity resume after a resign can count as an app resume.
		if(!mActivityStateResumed)
		{
			final Activity parent = getParentViewController();
			// do nothing if the user has the keyguard showing.
			KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
			
			// With the lock screen up the app resume is deferred: a user-present receiver is
			// registered once on the parent, and the early return also skips placements and the
			// bfg_activity_resume notification.
			if(keyguardManager.inKeyguardRestrictedInputMode() == true) {
				if(isUserPresentReceiverRegistered(parent) != true) {
					registerUserPresentReceiver(parent);
					bfgLog.debug(TAG, "ACTIVITY! - Keyguard Unlocked, Broadcast Receiver registered " + activity.toString());
				}
				
				bfgLog.debug(TAG, "ACTIVITY! - Keyguard is locked! " + activity.toString());
				return;
			}

			// The screen is unlocked, so a receiver left from an earlier locked resume is dropped.
			if(isUserPresentReceiverRegistered(parent) == true) {
				unregisterUserPresentReceiver(parent);
			}

			attemptToResumeApplication(activity);
			bfgLog.debug(TAG, "ACTIVITY! - BFG_NOTIFICATION_APP_RESUME Sent " + activity.toString());
		}
		// Placements only follow the parent activity.
		if(isParentViewController(activity)) {
			bfgPlacementsInternal.onResume(activity);
		}

		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_resume", activity));
	}

	public void attemptToResumeApplication()
	{
		attemptToResumeApplication(null);
	}

	/**
	 * Decides whether a resume is a real return to the app; purchases and outside activities
	 * return early without dispatching bfg_app_resume.
	 */
	public void attemptToResumeApplication(Activity activity)
	{
		if(mPurchaseState == BFG_IAP_STATE_IN_PROGRESS || mPurchaseState == BFG_IAP_STATE_COMPLETED)
		{
			bfgLog.debug(TAG, "bfgManager Resume mPurchaseState = " + mPurchaseState);
			
			// Clear the resume state after purchase.
			if(mPurchaseState == BFG_IAP_STATE_COMPLETED)
			{
				mPurchaseState = BFG_IAP_STATE_NONE;
			}
		}
		else
		{
			// Coming back from an activity outside the SDK marks the app resumed without a
			// notification, so no new session starts, and clears the flag.
			if (sIsShowingNonBfgActivity) {
				mActivityStateResumed = true;
				setIsShowingNonBfgActivity(false);
				return;
			}
			NSNotification note = NSNotification.notificationWithName("bfg_app_resume", activity);
			NSNotificationCenter.dispatchNotification(note);
		}
	}
	
	/**
	 * Observer for NOTIFICATION_PURCHASE_STARTED, registered in setup.
	 */
	public void notification_purchase_started(NSNotification notification)
	{
		bfgLog.debug(TAG, "bfgManager notification_purchase_started");
		mPurchaseState = BFG_IAP_STATE_IN_PROGRESS;
	}
	
	/**
	 * Observer for verification start, purchase success, failure and revocation, and restore
	 * success and failure, all registered in setup.
	 */
	public void notification_purchase_ended(NSNotification notification)
	{
		bfgLog.debug(TAG, "bfgManager notification_purchase_ended");
		// Mark an active purchase as completed so the next app resume event is
		// handled as returning from purchase.
		if(mPurchaseState != BFG_IAP_STATE_NONE)
		{
			mPurchaseState = BFG_IAP_STATE_COMPLETED;
		}
	}

	/**
	 * Observer for bfg_app_pause: drops the hidden dashboard preload, ends the session and flushes
	 * the HTTP response cache that preLoadGDN installs.
	 */
	@SuppressLint("NewApi")
	public void notification_application_resigned(NSNotification notification)
	{
		mActivityStateResumed = false;

		// The preload WebView is stopped, emptied and destroyed before the reference is cleared,
		// so the next preload builds a new one.
		if (sGdnLoader != null) {
			sGdnLoader.stopLoading();
			sGdnLoader.removeAllViews();
			sGdnLoader.destroy();
			sGdnLoader = null;
		}

		sessionEnd();

		bfgLog.debug(TAG, "bfgManager Resign mPurchaseState = " + mPurchaseState);
		// getInstalled returns null when no cache was installed, so the flush is skipped if
		// preLoadGDN never ran or its install failed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) {
				cache.flush();
			}
		}
	}

	/**
	 * Observer for bfg_app_resume: decides whether a new play session starts, starts a reporting
	 * session, and may show the dashboard.
	 */
	public void notification_application_resumed(NSNotification notification)
	{
		if (mDisplayLanguage == null) {
			mDisplayLanguage = bfgUtils.userPreferredLanguage();
		}

		Object act = notification.getObject();
		Activity activity = (act == null ? null : (Activity)act);

		mActivityStateResumed = true;

		if (!isColdStarting() && !sessionStartType.isEmpty()){  // Warm starts with a start type already set report as resume.
			sessionStartType = "resume";
		}

		// sessionEnd stores session_endtime in adjusted milliseconds; ended at 1,000,000 and now
		// 1,045,000 gives 45 seconds. Without a stored end time the gap stays 0.
		long sessionLengthSeconds = 0;
		if (bfgSettings.get("session_endtime") != null){
			Long lastSessionMillis = (Long)bfgSettings.get("session_endtime");
			long nowInMillis = bfgTimeManager.sharedInstance().adjustedDate(new Date().getTime()).getTime();
			long differenceInMillis = nowInMillis - lastSessionMillis;
			sessionLengthSeconds = differenceInMillis / 1000;
		}

		bfgLog.debug(TAG, String.format("It's been %d seconds since last session", sessionLengthSeconds));
		// A cold start, a gap of 30 seconds or more, or no play session yet starts a new play
		// session, which also requests startup settings; with a 45-second gap this branch runs,
		// with 20 seconds it does not.
		if (mIsColdStarting || sessionLengthSeconds >= 30 || playSessionId == null) {
			startNewPlaySession();
			bfgUAReporting.sessionStarted(activity != null ? activity : getParentViewController());
		} else {
			// Within 30 seconds the play session continues, but a changed preferred language still
			// refetches startup settings, whose URL carries VAR_LANGUAGE.
			if (!mDisplayLanguage.toString().equalsIgnoreCase(bfgUtils.userPreferredLanguage())){
				mDisplayLanguage = bfgUtils.userPreferredLanguage();
				requestStartupSettings();
			}
		}
		
		bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();
        // sessionStart runs on every app resume, so a new session_id is made even when
        // playSessionId is kept.
        sessionStart(activity);

		bfgLog.d(TAG, String.format("BFG SDK - Application resumed: %s start", (isColdStarting() ? "cold" : "warm")));
		if (isColdStarting())
		{
			WelcomeToast.showIfLoggedIn(activity);
		}

		// showGdnDashboard returns early unless the activity is the parent.
		showGdnDashboard(activity);
		// The version is written as eight zero-padded hex digits, for example 0x10203 becomes
		// 00010203.
		bfgCrashlytics.sharedInstance().setString("bfgSdkVersion", String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
	}

	/**
	 * Per-activity pause: undoes what _resume set up for download tracking and the lock-screen
	 * receiver, then marks the activity paused.
	 */
	void _pause(Activity activity)
	{
		bfgLog.debug(TAG, "ACTIVITY! - Pause activity called " + simpleObjectId(activity));
		
		_hideSoftKeyboard(activity);

		unregisterDownloadReceiver(activity);
		// Decrements the count raised by openDownloadDatabase in _resume.
		closeDownloadDatabase();

		Activity parent = getParentViewController();
		// A receiver registered during a locked-screen resume is dropped on pause; the next
		// _resume registers a new one if the screen is still locked.
		if (isUserPresentReceiverRegistered(parent)) {
			unregisterUserPresentReceiver(parent);
		}

		// allowAdd is false, so an activity already removed by _activityFinished is not added
		// back.
		updateActivityStatus(activity, 3, false);

		bfgPlacementsInternal.onPause(activity);
		if (activity instanceof bfgActivity) 
		{
			bfgActivity bfgContext = (bfgActivity)activity;
			if( bfgContext.raveScenesEnabled() )
			{
				MidaLor.onStop( activity );
			}
		}

		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_pause", activity));
	}
	
	/**
	 * Per-activity stop; the last stop of a resumed app triggers the resign check.
	 */
	@SuppressLint("NewApi")
	void _stop(Activity activity)
	{
		bfgLog.debug(TAG, "ACTIVITY! - Stop activity called " + simpleObjectId(activity));
		
		_hideSoftKeyboard(activity);
		
		// Status 4 marks a stopped activity.
		updateActivityStatus(activity, 4, false);

		// Resigns only when no tracked activity holds status 0 to 3, the app was resumed, and the
		// stop is not part of a configuration change such as rotation, where the activity is
		// recreated at once.
		if (allActivitiesStopped() && mActivityStateResumed && !activity.isChangingConfigurations())
		{
			attemptToResignApplication();
		}
	}
	
	/**
	 * Starts bfgDownloadService only when reachability returns exactly 1, and returns whether it
	 * did; resumeDownload travels as the string yes or no.
	 */
	protected boolean beginDownload(String urlString, String filename, boolean resumeDownload, String component)
	{
		boolean activateDownload = false;
		if(bfgReachability.reachabilityForInternetConnection() == 1)
		{
			activateDownload = true;
			Intent intent = new Intent(getParentViewController(), bfgDownloadService.class);
			
			intent.putExtra("url", urlString);
			intent.putExtra("filename", filename);
			intent.putExtra("component", component);
			intent.putExtra("resume", resumeDownload ? "yes" : "no");
						
			getParentViewController().startService(intent);
		}
		
		return activateDownload;
	}

    /**
     * Stateless receiver: on the download service's NOTIFY broadcast it rereads the download
     * database through the shared instance.
     */
    private static class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY")) {
                bfgManagerInternal instance = (bfgManagerInternal)bfgManager.sharedInstance();
                instance.checkDownloads();
            }
        }
    }
	
	/**
	 * If the key already has a receiver only a warning is logged, and the receiver returned is a
	 * new, unregistered one rather than the stored one.
	 */
	private DownloadReceiver registerDownloadReceiver(Activity activity)
	{
		String activityName = activity.toString();
		IntentFilter intentFilter = new IntentFilter("com.telvator.bfglib.bfgDownloadService.NOTIFY");
		DownloadReceiver receiver = new DownloadReceiver();
		bfgLog.debug(TAG, String.format("RECEIVER! - Registering %s to %s", receiver.toString(), activityName));
		if(mDownloadReceiverByActivity.containsKey(activityName) != true) {
			activity.registerReceiver(receiver, intentFilter);
			mDownloadReceiverByActivity.put(activityName, receiver);
		}
		else {
			bfgLog.w(TAG, String.format("Attempt to add Download receiver to activity [%s] that already has a receiver [%s]",
					activityName, mDownloadReceiverByActivity.get(activityName).toString()));
		}
		
		return receiver;
	}
	
	/**
	 * The map entry is removed before unregistering, so an unregister that throws still leaves the
	 * map clean.
	 */
	private DownloadReceiver unregisterDownloadReceiver(Activity activity)
	{
		String activityName = activity.toString();
		DownloadReceiver receiver = mDownloadReceiverByActivity.get(activityName);
		if(receiver != null) {
			try {
				bfgLog.debug(TAG, String.format("RECEIVER! - Unregistering %s from %s", receiver.toString(), activityName));
				mDownloadReceiverByActivity.remove(activityName);
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
				// The receiver may already have been unregistered.
				bfgLog.debug(TAG, "Unregistering a unregistered Download receiver");
			}
		}
		else {
			bfgLog.w(TAG, String.format("Attempt to remove unregistered Download receiver from activity %s", activityName));
		}
		
		return receiver;
	}

	/**
	 * Same pattern as registerDownloadReceiver, listening for ACTION_USER_PRESENT.
	 */
	private bfgUserPresentReceiver registerUserPresentReceiver(Activity activity) {
		
		bfgUserPresentReceiver receiver = new bfgUserPresentReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		String activityName = activity.toString();
		bfgLog.debug(TAG, String.format("RECEIVER! - Registering %s to %s", receiver.toString(), activityName));
		if(mBfgUserPresentByActivity.containsKey(activityName) != true) {
			activity.registerReceiver(receiver, intentFilter);
			mBfgUserPresentByActivity.put(activityName, receiver);
		}
		else
		{
			bfgLog.w(TAG, String.format("Attempt to add UserPresent receiver to activity [%s] that already has a receiver [%s]",
					activityName, mBfgUserPresentByActivity.get(activityName).toString()));
		}
		
		return receiver;
	}
	
	private boolean isUserPresentReceiverRegistered(Activity activity) {
		
		return( mBfgUserPresentByActivity.containsKey(activity.toString()) );
	}
	
	/**
	 * Here the entry is removed after the try, so it is dropped whether or not the unregister
	 * succeeds.
	 */
	private bfgUserPresentReceiver unregisterUserPresentReceiver(Activity activity)
	{
		String activityName = activity.toString();
		bfgUserPresentReceiver receiver = mBfgUserPresentByActivity.get(activityName);
		if(receiver != null) {
			try {
				bfgLog.debug(TAG, String.format("RECEIVER! - Unregistering %s from %s", receiver.toString(), activityName));
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
				// The receiver may already have been unregistered.
				bfgLog.debug(TAG, "Unregistering a unregistered download receiver");
			}
			mBfgUserPresentByActivity.remove(activityName);
		}
		else
		{
			bfgLog.w(TAG, String.format("Attempt to remove unregistered UserPresent receiver from activity %s", activityName));
		}
		
		return receiver;
	}
	
	/**
	 * Opens the database only on the first open; for example two resumes without a pause give
	 * count 2 and one database, the first close lowers it to 1 and the second closes it.
	 */
	private void openDownloadDatabase(Activity activity)
	{
		if(mDownloadDbOpenCount == 0) {
			// A database still set at count 0 is closed before being replaced so it is not left
			// open.
			if(mDownloadDb != null) {
				bfgLog.w(TAG, "Attempt to open Download database that was unexpectedly already open");
				mDownloadDb.close();
			}
			mDownloadDb = new bfgDownloadDb(activity.getApplicationContext());
			mDownloadDb.open();
		}
		mDownloadDbOpenCount++;
	}
	
	private void closeDownloadDatabase()
	{
		if(mDownloadDbOpenCount == 1)
		{
			if(mDownloadDb != null) {
				mDownloadDb.close();
				mDownloadDb = null;
			}
			else
			{
				bfgLog.w(TAG, "Attempt to close download database that wasn't open");
			}
		}
		mDownloadDbOpenCount--;
	}
	
	/**
	 * Walks every recorded download: status -1 is skipped, any other status on a game component
	 * notifies bfgDownload, and statuses other than 0 are removed after reporting, so only status
	 * 0 entries are seen again.
	 */
	private void checkDownloads()
	{
		if(mDownloadDb != null)
		{
 			ArrayList<String> inProgress = mDownloadDb.getDownloads();
			int downloadsCount = inProgress.size();
			for(int i=0; i<downloadsCount; i++)
			{
 				String file = inProgress.get(i);
 				
 				int status = mDownloadDb.getDownloadStatus(file);
				// -1 marks an unknown download
				if(status != -1)
				{
 					if(mDownloadDb.getDownloadComponent(file).equals("game"))
 					{
 						bfgDownload.downloadStatusChanged();
 					}

					if(status != 0)
					{
						mDownloadDb.removeDownload(file);
					}
				}
			}
		}
	}

	/**
	 * Null outside the window between the first open and the last close.
	 */
	public bfgDownloadDb getDownloadDb() {
		return mDownloadDb;
	}

	/*
	 * Sets the parent view (or activity) for presenting interstitial services.
	 */
	@Override
	public void setParentViewController(Activity rootController)
	{
		mRootController = rootController;
	}

	/**
	 * Compares by identity, and false when there is no parent.
	 */
	private boolean isParentViewController(Activity activity)
	{
		Activity parent = getParentViewController();
		return parent != null && activity == parent;
	}

	/**
	 * Statuses are those written by _resume (2), _pause (3) and _stop (4); activities at 0 or 1
	 * are never returned, and among equal statuses the choice follows the table's iteration order.
	 */
	@Override
	public Activity getTopMostViewController()
	{
		// Prefer a resumed activity, then a paused one, then a stopped one.
		for (Activity activity : mNewActivityTable.keySet())
		{
			if (mNewActivityTable.get(activity) == 2)
			{
				return activity;
			}
		}
		for (Activity activity : mNewActivityTable.keySet())
		{
			if (mNewActivityTable.get(activity) == 3)
			{
				return activity;
			}
		}
		for (Activity activity : mNewActivityTable.keySet())
		{
			if (mNewActivityTable.get(activity) == 4)
			{
				return activity;
			}
		}
		return null;
	}
	
	/**
	 * True when no tracked status is 0 to 3, so only stopped activities remain; an empty table
	 * also counts as all stopped.
	 */
	private boolean allActivitiesStopped()
	{
		return !(mNewActivityTable.contains(0) || mNewActivityTable.contains(1) || mNewActivityTable.contains(2) || mNewActivityTable.contains(3));
	}
	
	/*
	 * Private methods for tracking current activity state
	 */ 
	private String simpleObjectId(Object observed)
	{
		if(observed == null)
		{
			return "NULL";
		}
		
		return String.format("%s@%s", observed.getClass().getSimpleName(), Integer.toHexString(observed.hashCode()));
	}

	/**
	 * Updates a tracked activity, and adds an untracked one only when allowAdd is true.
	 */
	private void updateActivityStatus(Activity activity, int newStatus, boolean allowAdd)
	{
		if (mNewActivityTable.containsKey(activity) || allowAdd)
		{
			mNewActivityTable.put(activity, newStatus);
		}
	}

	/**
	 * Drops the activity from the status table and from the keyboard table, whose key is its
	 * hashCode.
	 */
	void _activityFinished(Activity activity)
	{
		mNewActivityTable.remove(activity);
		// Clean up safety table
		mNoKeyboardClosingActivityTable.remove(Integer.valueOf(activity.hashCode()));
	}
	
	void _activityFinished(String activity)
	{
	}

	public void _start(Activity activity)
	{
		// Enable the Upsight DispatcherService component when Upsight cannot be initialized.
		if (!bfgThirdPartySDKUtils.canInitializeUpsight(activity)) {
			bfgAppUtils.enableComponentInManifest(activity, new ComponentName(activity, DispatcherService.class));
		}

		// Status 0 marks a started activity and adds it to the table.
		updateActivityStatus(activity, 0, true);
	}

	/**
	 * Throws ActivityNotFoundException when nothing handles the URI; navigateToURL catches it to
	 * try a store fallback.
	 */
	public void _startActivityWithDataUri(Uri uri) throws ActivityNotFoundException
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		getParentViewController().startActivity(intent);
	}

	/**
	 * Persists the session: currentPlaytime adds the time since session_starttime to the stored
	 * game_playtime, so after this write game_playtime already includes the ended session; for
	 * example 100 s stored plus 60 s now stores 160.
	 */
	private void sessionEnd()
	{
		long playtime = currentPlaytime();
		long time = bfgTimeManager.adjustedNowMs();
		bfgSettings.set("game_playtime", playtime);
		bfgSettings.set("session_endtime", time);
		// session_duration is kept in milliseconds, unlike the playtime values, which are seconds.
		long duration = time - bfgSettings.getLong("session_starttime", 0);
		bfgSettings.set("session_duration", duration);

		bfgSettings.write();
		bfgReporting.sharedInstance().sendSessionEnd();
		// Cleared so that notification_bfgudid_updated sends the start event again in the next
		// session.
		mSessionStartEventAlreadySent = false;

		bfgReportingInternal.updateGDNStats();
		bfgReportingInternal.sendSDKStats();
	}

	/**
	 * Starts a reporting session and picks its start type; the branch order gives deep link
	 * priority over push, then local notification, launch and resume.
	 */
	private void sessionStart(Activity activity)
	{
		// A fresh session_id and start time on every call, which also restarts the playtime count
		// for currentPlaytime.
		String sessionID = UUID.randomUUID().toString();
		bfgSettings.set("session_id", sessionID);
        bfgSettings.set("session_starttime", bfgTimeManager.adjustedNowMs());
        bfgSettings.write();

		bfgCrashlytics.sharedInstance().setString("session_id", sessionID);

		Bundle bundle = null;
		boolean fromPushMessage = false;
		boolean fromLocalNotification = false;
		// The launching intent's extras tell whether the session was opened from a notification
		Intent intent = (activity == null ? null : activity.getIntent());
		// Without an activity or intent nothing marks the session as coming from a push.
		if (intent == null)
		{
			sFromBFPush = false;
		}
		else
		{
			bundle = intent.getExtras();

			// Do NOT check for push extras if push data is to be ignored on resume
			// (due to a deep link having been triggered), so the session start
			// type is not mistakenly reported as PUSH.
			if (bundle != null && !shouldIgnorePushDataOnResume(intent))
			{
				sFromBFPush = bundle.getBoolean("opened_from_push", false);
				fromPushMessage = bundle.getBoolean("pushMessage", false);
				fromLocalNotification = bundle.getBoolean("openedFromLocal", false);
			}
			else
			{
				sFromBFPush = false;
			}
		}

		// Once counted, the intent is remembered, so the same intent on a later resume falls
		// through to launch or resume.
		if (!shouldIgnorePushDataOnResume(intent) && bfgUtils.isIntentFromDeepLink(intent))
		{
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
			sessionStartType = "deep_link";
			// Mark this intent so it is not treated as a new deep link or push again.
			ignorePushDataOnResume(intent);
		}
		else if (sFromBFPush || fromPushMessage)
		{
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_PUSH");
			sessionStartType = "push_notification";
			// Mark this intent so it is not treated as a new deep link or push again.
			ignorePushDataOnResume(intent);
			
			// Only an opened_from_push launch reads the tracking payload; a pushMessage launch
			// just sets the type. A tracking string of {"id":42} gives mPushId 42.
			if (sFromBFPush && bundle != null)
			{
				Bundle payload = bundle.getBundle("payload");
				String pushTracking = null;
				if (payload != null)
				{
					pushTracking = payload.getString("tracking");
				}
				else
				{
					bfgLog.e(TAG, "Failed to read payload from notification data");
				}
				
				if (pushTracking != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(pushTracking);
						mPushId = String.valueOf(jsonObject.getInt("id"));
					}
					catch (JSONException e)
					{
						bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + pushTracking, e);
					}
				}
				else
				{
					bfgLog.e(TAG, "Failed to read tracking payload from notification data");
				}
				
				NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
				if (notificationCenter != null)
				{
					// The notification is posted even when payload is null.
					NSNotification notification = NSNotification.notificationWithName("BFG_OPENED_VIA_PUSH", payload);
					notificationCenter.postNotification(notification, 0);
				}
			}
		}
		else if (fromLocalNotification)
		{
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LOCAL");
			sessionStartType = "local_notification";
		}
		else if (mSessionCount == 0)
		{
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
			sessionStartType = "launch";
		}
		else
		{
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
			sessionStartType = "resume";
		}
		mSessionCount++;
		bfgLog.debug(TAG, "sessionStart execution number: " + Integer.toString(mSessionCount));

		// reset session end event
		sessionEndEvent = "FAS";
	}

	/**
	 * Logs the same title and message that showAlert would display; the app store name must equal
	 * Amazon exactly to pick the Amazon text.
	 */
	private void LogNoInternetConnection(boolean documentPurchase)
	{
		bfgLog.d(TAG, bfgUtils.getStringFromRes("no_connection_title") + ": " +
			(documentPurchase ? ("Amazon".equals(bfgPurchase.sharedInstance().getAppstoreName()) ? bfgUtils.getStringFromRes("no_connection_store_amazon") : bfgUtils.getStringFromRes("no_connection_store_google")) : bfgUtils.getStringFromRes("no_connection")));
	}

	/*
	 * Opens the games app if it is installed, otherwise offers to download it
	 * from the store.
	 */ 
	protected void selectMoreGamesDisplay()
	{
		String scheme = null;
		Activity topactivity = getTopMostViewController();
		if( topactivity != null )
		{	
			// Only google and amazon give a scheme; any other store name leads straight to the
			// download prompt.
			String storeName = bfgSettings.getString("app_store", "google");
			if (storeName.equalsIgnoreCase("google"))
			{
				scheme = "com.telvator.gamesappandroidgooglefree://";
			}
			else if (storeName.equalsIgnoreCase("amazon"))
			{
				scheme = "com.telvator.gamesappandroidamazonfree://";
			}
			
			if (scheme != null)
			{
				// Try to open the installed games app
				Intent checkIntent = new Intent();
				checkIntent.setAction(Intent.ACTION_VIEW);
				checkIntent.setData(Uri.parse(scheme));
	
				// resolveActivity returns null when no installed app handles the scheme, which
				// leads to the prompt below.
				if (checkIntent.resolveActivity(topactivity.getPackageManager()) != null)
		   		{
		        	topactivity.startActivity(checkIntent); // Let's launch that app
		        	setSessionEndEvent("gamefinder");
		        	return;
		   		}
			}
			
			// If No apps installed, notify user and then offer to download OR cancel
			topactivity.runOnUiThread(new Runnable(){
				public void run() {
					Activity topactivity = bfgManager.sharedInstance().getTopMostViewController();
					if( topactivity != null )
					{	
						AlertDialog.Builder promptBuilder = new AlertDialog.Builder(topactivity);
						promptBuilder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));
						promptBuilder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Activity topactivity = bfgManager.sharedInstance().getTopMostViewController();
								if( topactivity != null )
								{
									// Any store name other than amazon gets the market link, and
									// nothing starts if no app resolves it.
									String storeName = bfgSettings.getString("app_store", "google");
									Intent target = new Intent();
									target.setAction(Intent.ACTION_VIEW);
									if (storeName.equalsIgnoreCase("amazon"))
									{
										String installURL = "amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree";
										target.setData(Uri.parse(installURL));
									}
									else 
									{
										target.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
									}
									if (target.resolveActivity(topactivity.getPackageManager()) != null)
									{
										topactivity.startActivity(target);
									}
								}
							}
						});
						promptBuilder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//Do nothing, dismiss the dialog.
							}
						});
						// The end event is set when the prompt is shown, whichever button is then
						// pressed.
						bfgManagerInternal.this.setSessionEndEvent("gamefinder");
						AlertDialog noAppsInstalled = promptBuilder.create();
						noAppsInstalled.show();
					}
				}	
			});
			
		}
	}

	/**
	 * The first call after setup posts CONTINUE and ends the cold start; later calls post
	 * APPLICATION_RESUMED.
	 */
	public void sendContinueMessage()
	{
		NSNotification notification = null;
		
		if(mIsColdStarting)
		{
			notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
			mIsColdStarting = false;
		}
		else
		{
			notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
		}
		
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);

        if (bfgManager.getParentViewController() != null) {
            // Preload is wanted only when the parent is not the dashboard activity itself, matched
            // by its simple class name within the short component name.
            mShouldPreloadWebGDN = !bfgManager.getParentViewController().getComponentName().toShortString().contains(bfgWebGDNViewController.class.getSimpleName());
        }

        // If the preload is skipped here, mShouldPreloadWebGDN stays set and
        // notification_bfgudid_updated runs it later.
        if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000") && mShouldPreloadWebGDN){
            preLoadGDN(); //Go get it ready for GDN.
        }
	}

	public void sendMainMenuMessage()
	{
		NSNotification notification = null;
		
		notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}

	@Override
	public void sendMoreGamesClosedMessage()
	{
		NSNotification notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		bfgPlacements.sharedInstance().logPlacement("moregames_closed");
	}

	/**
	 * Shows the dashboard activity or, when it should not be shown, posts the continue message;
	 * only the early return and the RAVE-modal case send neither.
	 */
	private void showGdnDashboard(Activity activity)
	{
		if (!isParentViewController(activity) || currentUIType() == BFGDASH_UI_TYPE_DASHWIN || currentUIType() == BFGDASH_UI_TYPE_DASHFULL){
			return;
		}

		if (bfgSettings.getInteger("dashboard_active", 0) == 0) {
			bfgLog.debug(TAG, "sendContinueMessage Dashboard disabled");
			sendContinueMessage();
		} else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
			// Do not show GDN while RAVE modal is showing.
		} else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0) {
			int nRuns = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
			bfgSettings.set("dashboard_show_after_this_many_runs", nRuns - 1);
			bfgLog.debug(TAG, "sendContinueMessage dashboard_show_after_this_many_runs not met");
			sendContinueMessage();
		} else {
			// Seconds since the last showing; last 1000 and now 4000 gives 3000, under the 3600
			// default, so the dashboard is skipped.
			long lastRun = bfgSettings.getLong("dashboard_last_shown_dtm", 0);
			long currentRun = (new Date().getTime() / 1000);
			long timeDiff = currentRun - lastRun;

			if (timeDiff < getDashTimeout()) {
				bfgLog.debug(TAG, "sendContinueMessage not enough time = dashboard_timeout");
				sendContinueMessage();
			} else {
				if (bfgReachability.reachabilityForInternetConnection() == 0) {
					bfgLog.debug(TAG, "sendContinueMessage, we are offline");
					bfgReporting.sharedInstance().recordGDNNoInternet();
					sendContinueMessage();
				} else {
					// Placements stay suppressed while the dashboard is up, and the show time is
					// saved only on this path.
					bfgPlacements.sharedInstance().setSuppressPlacement(true);
					Bundle launchBundle = null;
					showView(bfgWebGDNViewController.class, launchBundle);
					bfgSettings.set("dashboard_last_shown_dtm", currentRun);
				}
			}
		}
	}

	private int getDashTimeout()
	{
		return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT_SECS);
	}

	/**
	 * Reports a dashboard type only while a bfgWebGDNViewController in the table has status 2.
	 */
	public int currentUIType()
	{
		Set<Activity> activities = mNewActivityTable.keySet();
		for (Iterator<Activity> i = activities.iterator(); i.hasNext();)
		{
			Activity activity = i.next();
			if (mNewActivityTable.get(activity) == 2 && activity instanceof bfgWebGDNViewController)
			{
				return isWindowed() ? BFGDASH_UI_TYPE_DASHWIN : BFGDASH_UI_TYPE_DASHFULL;
			}
		}
		return BFGDASH_UI_TYPE_NONE;
	}

	public String currentUITypeAsString()
	{
		// Starts from the ads code and is overwritten by the switch for each of the three values
		// currentUIType returns.
		String ui_type = BFGDASH_UI_TYPE_ADS_STRING;
		
		switch (currentUIType())
		{
			case BFGDASH_UI_TYPE_NONE:
				ui_type = BFGDASH_UI_TYPE_NONE_STRING;
				break;
			case BFGDASH_UI_TYPE_DASHFULL:
				ui_type = BFGDASH_UI_TYPE_DASHFULL_STRING;
				break;
			case BFGDASH_UI_TYPE_DASHWIN:
				ui_type = BFGDASH_UI_TYPE_DASHWIN_STRING;
				break;
		}

		return ui_type;
	}

	/**
	 * Does nothing without a top activity; the alert cannot be cancelled, only closed with OK.
	 */
	@Override
	public void showAlert(boolean documentPurchase) {
		String msgTitle = bfgUtils.getStringFromRes("no_connection_title");
		String okButton = bfgUtils.getStringFromRes("ok");
		Activity topactivity = getTopMostViewController();
		if( topactivity != null )
		{	
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(topactivity);

			String msgBody = (documentPurchase ? ("Amazon".equals(bfgPurchase.sharedInstance().getAppstoreName()) ? bfgUtils.getStringFromRes("no_connection_store_amazon") : bfgUtils.getStringFromRes("no_connection_store_google")) : bfgUtils.getStringFromRes("no_connection"));

			alertBuilder.setCancelable(false);

			alertBuilder.setTitle(msgTitle);
			alertBuilder.setMessage(msgBody);
			alertBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
	
			AlertDialog alert = alertBuilder.create();
			alert.setOwnerActivity(topactivity);
			alert.show();
		}
	}

	@Override
	public void showPrivacy() {
		// VAR_COUNTRY_CODE in the address is replaced in showWebBrowser.
		showWebBrowser("http://www.gamestudio.VAR_COUNTRY_CODE.example/company/privacy.html");
	}

	@Override
	public void showSupport() {
		if (bfgManager.getParentViewController() == null)
		{
			bfgLog.e(TAG, "ParentViewController is null, cannot launch support");
			return;
		}

		bfgHelpCenter.getInstance().showHelpCenterLandingPage(bfgManager.getParentViewController());
	}

	@Override
	public void showTerms() {
		showWebBrowser("http://www.gamestudio.VAR_COUNTRY_CODE.example/company/terms.html");
	}

	/**
	 * Registered in setup only when the Google store was offline at cold start; once online it
	 * fetches the store key and removes itself, so the fetch happens once.
	 */
	public void notification_network_changed(NSNotification notification)
	{
		if (checkForInternetConnection(false)) {
			bfgPurchase purchaseInstance = bfgPurchase.sharedInstance();
			if (purchaseInstance instanceof bfgPurchaseGoogle){
				bfgUtils.getAndroidStoreKey();
				NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
			}
		}
	}

	@Override
	public void showView(Class<?> bfg_activity_class)
	{
		showView(bfg_activity_class, null);
	}

	/**
	 * Ignores null and non-Activity classes, and needs a top activity to launch from; the bundle
	 * becomes the intent extras.
	 */
	@Override
	public void showView(Class<?> bfg_activity_class, @Nullable Bundle b)
	{
		if (bfg_activity_class == null || !Activity.class.isAssignableFrom(bfg_activity_class)) return;
		Activity topActivity = getTopMostViewController();
		
		if( topActivity != null )
		{
			Intent activityIntent = new Intent(topActivity, bfg_activity_class);
			
			if (b != null)
			{
				activityIntent.putExtras(b);
			}
			
			topActivity.startActivity(activityIntent);
			bfgLog.debug(TAG, "showView topActivity " + topActivity.toString());
			activityStarted(bfg_activity_class.toString());
		}
	}
	
	@Override
	public void showWebBrowser(String url)
	{
		// Substitutes the country suffix resource, then replaces U1LINK keywords with the web
		// context, then the remaining URL keywords.
		url = bfgUtils.replaceString(url, "VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));
		startWebBrowser(bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords(url, "web"), null));
	}

	public void startWebBrowser(String url)
	{
		// bfgWebBrowser reads the address from the startURL extra.
		Bundle b = new Bundle();
		b.putString("startURL", url);
		showView(bfgWebBrowser.class, b);
	}

	@Override
	public boolean navigateToURL(String url) {
		return navigateToURL(url, false);
	}

	/**
	 * When skipReferral is true, a redirect will not be performed to check to add identifying IDs to the referral link.
	 */
	public boolean navigateToURL(String url, boolean skipReferral)
	{
		boolean result = true;

		if (checkForInternetConnection(true) && url != null)
		{
			boolean gotException = false;
			url = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_U1LINK_Keywords(url, currentUITypeAsString()), null);
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			String bfg_nav_tag = uri.getQueryParameter("bfg_nav_tag");

			try
			{
				// Referral links get google_aid appended, or android_id when no advertising id is
				// known, and are resolved in the background before opening.
				if (!skipReferral && bfgUrlUtils.isReferralUrl(host, bfg_nav_tag)) {
					String AID = bfgUtils.googleAid();
					if (AID != null) {
						url = uri.buildUpon().appendQueryParameter("google_aid", AID).toString();
					} else {
						String uniqueIdentifier = bfgUtils.getUniqueIdentifier();
						if (uniqueIdentifier != null) {
							url = uri.buildUpon().appendQueryParameter("android_id", uniqueIdentifier).toString();
						} else {
							bfgLog.e(TAG, "Unable to add identifying query parameter to referral url.");
						}
					}

					getRedirect(url);
				} else {
					startActivityWithDataUri(uri);
				}
			}
			catch (ActivityNotFoundException e) {
				// Store deep links that no app handles are retried through
				// transformDeepLinkToRetailLink; other schemes fail.
				if ("market".equals(scheme) || "amzn".equals(scheme))
				{
					//If market, see if we can open google play, if amzn, see if we can open amazon app
					startActivityWithDataUri(Uri.parse(transformDeepLinkToRetailLink(uri)));
				}
				else
				{
					bfgLog.debug(TAG, "Activity not found for scheme: " + scheme);
					gotException = true;
				}
			} catch (Exception e) {
				bfgLog.e(TAG, "Invalid URL supplied to navigateToURL: " + url);
				gotException = true;
			}

			if (gotException) {
				sessionEndEvent = "FAS";
				result = false;
			}
		}
		else
		{
			sessionEndEvent = "FAS";
			result = false;
		}

		return result;
	}

	/**
	 * Resolves the referral once in the background and navigates to the result with skipReferral
	 * true, so it is not resolved again.
	 */
	public void getRedirect(final String referral) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpURLConnection connection = null;
				String destinationUrl = params[0];
				try {
					connection = (HttpURLConnection) new URL(referral).openConnection();
					connection.connect();
					// getResponseCode forces the request so that the headers can be read.
					connection.getResponseCode();

					// A Location header wins; without one the connection's final URL is used, and
					// when both are empty or the request fails the original link is returned.
					destinationUrl = connection.getHeaderField("Location");
					if (TextUtils.isEmpty(destinationUrl)) {
						destinationUrl = connection.getURL().toString();
						if (!TextUtils.isEmpty(destinationUrl)) {
							return destinationUrl;
						}
					} else {
						return destinationUrl;
					}
				} catch (MalformedURLException e) {
					// Only the redirect target is needed; otherwise fall back to the original link.
					if (connection != null) {
						destinationUrl = connection.getHeaderField("Location");
						if (!TextUtils.isEmpty(destinationUrl)) {
							return destinationUrl;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				return params[0];
			}

			@Override
			protected void onPostExecute(String destinationUrl) {
				// Runs on the main thread after the background work, with the resolved or original
				// address.
				navigateToURL(destinationUrl, true);
			}
		}.execute(referral);
	}

	/**
	 * Observer for BFUDID_NOTIFICATION_UPDATED: runs a deferred preload, sends the session start
	 * event once per session, and records ids for crash reports.
	 */
	public void notification_bfgudid_updated(NSNotification notification)
	{
		bfgLog.debug(TAG, "bfgManager notification_bfgudid_updated");
		if (mShouldPreloadWebGDN){
			preLoadGDN();
		}

		if (!mSessionStartEventAlreadySent){
			bfgLog.d(TAG, "BFG SDK - Session start event.");
			bfgReporting.sharedInstance().sendSessionStartEvent();
			mSessionStartEventAlreadySent = true;
		}

		bfgReportingInternal.beginLogSession();

		Boolean hasFirstLaunch = bfgSettings.getBoolean("first_launch", false);
		// The flag is set so the install event is logged once; it reaches disk at the next
		// bfgSettings.write.
		if (!hasFirstLaunch){
			bfgSettings.set("first_launch", true);
			bfgReporting.sharedInstance().logInstallEvent();
		}

		if (Crashlytics.getInstance() != null) {
			Crashlytics.setUserIdentifier(bfgRave.sharedInstance().currentRaveId());
		}
		bfgCrashlytics.sharedInstance().setString("BFGUDID", bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000"));
	}

	/**
	 * Synchronized with the flag cleared first, so a request is used up even when an early return
	 * follows.
	 */
	private synchronized void preLoadGDN(){
		mShouldPreloadWebGDN = false;  // Preload only once per request.

		// Skips the preload under the same disabled and run-countdown conditions under which
		// showGdnDashboard would not show the dashboard.
		if (bfgSettings.getInteger("dashboard_active", 0) == 0) {
			return;
		}

		int nRuns = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
		if (nRuns > 0) {
			return;
		}

		try {
			File httpCacheDir = new File(getBaseContext().getCacheDir(), "http");
			// 10 × 1024 × 1024 = 10,485,760 bytes.
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		} catch (IOException e) {
			bfgLog.debug(TAG, "HttpResponseCache not available.");
		}

		String url = bfgWebGDNViewController.buildFullUrl(bfgSettings.getString("bfg_gdn_service", "https://gdn.studio.example/"));
		sGdnLoader = new WebView(bfgManager.getBaseContext());

		sGdnLoader.getSettings().setJavaScriptEnabled(true);
		sGdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The loader is invisible and is not added to any layout here; it is kept static until the
		// resign handler destroys it.
		sGdnLoader.setVisibility(View.INVISIBLE);
		bfgCacheWebViewClient bfgClient = new bfgCacheWebViewClient();
		bfgClient.setGDNDynamicUrl(url);
		sGdnLoader.setWebViewClient(bfgClient);
		sGdnLoader.loadUrl(url);
	}

	@Override
	public void setWindowed(boolean windowed)
	{
		mWindowed = windowed;
	}

	@Override
	public boolean isWindowed()
	{
		return mWindowed;
	}

	/*
	* Returns true from setup until the first continue message has been sent.
	*/
	@Override
	public boolean isColdStarting()
	{
		return mIsColdStarting;
	}

	/**
	 * Stored seconds plus whole seconds since session start; 300 stored and 90,500 ms elapsed
	 * gives 300 + 90 = 390, since integer division drops the remainder.
	 */
	@Override
	public long currentPlaytime()
	{
		long game_playtime = bfgSettings.getLong("game_playtime", 0);
		long session_starttime = bfgSettings.getLong("session_starttime", 0);
		long session_playtime = (bfgTimeManager.adjustedNowMs() - session_starttime) / 1000;
		return game_playtime + session_playtime;
	}

	@Override
	public long userID()
	{
		return bfgSettings.getLong("UID", 0);
	}

	@Override
	public void setUserID(long uid)
	{
		bfgSettings.set("UID", uid);
	}

	@Override
	public void setSessionEndEvent(String gamefinderEventName) {
		sessionEndEvent = gamefinderEventName;
	}
	
	public void removeWebBrowser()
	{
		NSNotification note = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED",null);
		NSNotificationCenter.defaultCenter().postNotification(note, 0);
	}
    
	/*
	 * Finishes other tracked activities of the same class as the given one.
	 */
    protected boolean removeDuplicateActivityInternal(Activity activity)
    {
		boolean closedActivity = false;
		
		for (Activity storedActivity : mNewActivityTable.keySet())
		{
			Class<?> storedActivityClass = storedActivity.getClass();
			Class<?> newcomerClass = activity.getClass();
			
			// Are both activities of the same class?
			if(storedActivityClass.equals(newcomerClass))
			{
				if(storedActivity != activity)
				{
					// If so, finish the stored activity (since the new activity is now active),
					// remove it from our activity map, and continue with the new activity.
					try
					{
						storedActivity.finish();
					}
					catch(Exception e)
					{
						bfgLog.e(TAG, "Error while attempting to finish an orphaned activity", e);
					}
					mNewActivityTable.remove(storedActivity);
					closedActivity = true;
				}
			}
		}
		
		return closedActivity;
    }
    
    /**
     * Only reachability 0 counts as offline here, while beginDownload requires exactly 1.
     */
    @Override
    public boolean checkForInternetConnection(boolean atPurchase)
    {
		boolean okToContinue = true;
	    if(bfgReachability.reachabilityForInternetConnection() == 0)
	    {
	    	LogNoInternetConnection(atPurchase);

	    	okToContinue = false;
	    }
	    
	    return okToContinue;
    }

	/**
	 * Shows branding only when the branding resource exists, its images path holds a list and no
	 * RAVE modal is open; always returns true.
	 */
	@Override
	public boolean startBranding()
	{
		// Skip branding while a RAVE modal is showing.
		Hashtable<String, Object> brandingTable = bfgUtils.getJSONObjectFromRes("branding");
		if ((brandingTable != null) && (bfgRaveInternal.sharedInstance().showingRaveModal() == false))
		{
			NSObjectPathWalker brandingHierarchy = NSObjectPathWalker.initWithDictionary(brandingTable);
	
			@SuppressWarnings("unchecked")
			Vector<String> content = (Vector<String>)brandingHierarchy.objectFromPath("images");
			if (content != null)
			{
				Bundle b = new Bundle();
				b.putSerializable("brandingList", content);
				showView(bfgBrandingViewController.class, b);
			}
		}

		return true;
	}

	/**
	 * A new play session id always triggers a startup-settings request.
	 */
	private void startNewPlaySession() {
		playSessionId = UUID.randomUUID().toString();
		bfgLog.debug(TAG, String.format(" Setting new playSessionId to %s", playSessionId));
		requestStartupSettings();
	}

	public String getPushId()
	{
		return mPushId;
	}
	
	/**
	 * Identity comparison, so only the exact intent object passed to ignorePushDataOnResume
	 * matches.
	 */
	protected static boolean shouldIgnorePushDataOnResume(Intent intent)
	{
		return (intent != null && intent == sIgnorePushDeepLinkForIntent);
	}
	
	protected static void ignorePushDataOnResume(Intent intent)
	{
		sIgnorePushDeepLinkForIntent = intent;
	}
	
	public static boolean isFromBFPush()
	{
		return sFromBFPush;
	}
	
	public static void setFromBFPush(boolean fromPush)
	{
		sFromBFPush = fromPush;
	}

	/**
	 * Fetches startup settings through the shared request queue; each field present in the
	 * response is copied into bfgSettings, then everything is written and
	 * BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED is posted.
	 */
	private void requestStartupSettings()
	{
		String urlString = bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.gamestudio.example", "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION");
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlString, null,
			new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{

					try
					{
						bfgLog.d(TAG, "BFG SDK - Received startup settings.");
						Gson gson = new Gson();
						bfgStartupResponseParams startupResponseParams = gson.fromJson(response.toString(), bfgStartupResponseParams.class);
	
						if (startupResponseParams.getAppStoreId() != null)
							bfgSettings.set("app_store_id", startupResponseParams.getAppStoreId());
						
						if (startupResponseParams.getRatingUrl() != null)
							bfgSettings.set("rating_url", startupResponseParams.getRatingUrl());

						// When both are present the review URL overwrites rating_url, because this
						// step runs after the rating step.
						if (startupResponseParams.getReviewUrl() != null) {
							bfgSettings.set("rating_url", startupResponseParams.getReviewUrl());
							bfgSettings.set("review_url", startupResponseParams.getReviewUrl());
						}
						
						// boolify int ratings_prompt
						if (startupResponseParams.getRatingsPrompt() != null) {
							bfgSettings.set("ratings_prompt", startupResponseParams.getRatingsPrompt());
							// The stored value is read back with default 1, so only a stored value
							// other than 1 disables the prompt.
							if (bfgSettings.getInteger("ratings_prompt", 1) == 1) {
								bfgRating.sharedInstance().enableRatingsPrompt();
							} else {
								bfgRating.sharedInstance().disableRatingsPrompt();
							}
						}
						
						if (startupResponseParams.getCrashAnalytics() != null)
							bfgSettings.set("crashanalytics", startupResponseParams.getCrashAnalytics());

						if (startupResponseParams.getReportingPercentage() != null)
							bfgSettings.set("reportingPercentage", startupResponseParams.getReportingPercentage());

						if (startupResponseParams.getNotifications() != null)
							bfgSettings.set("notification", startupResponseParams.getNotifications());
						
						if (startupResponseParams.getVendors().size() > 0)
						{
							List<bfgStartupTrackingParams> vendors = startupResponseParams.getVendors();
		
							for(bfgStartupTrackingParams vendor : vendors)
							{
								String vendorName = vendor.getVendor();
								if (vendorName == null)
								{
									bfgLog.d(TAG, "WARNING: No vendor name for params");
									continue;
								}
		
								bfgVendorSettings vendorSettings = vendor.getSetting();
								if (vendorSettings == null)
								{
									bfgLog.d(TAG, "WARNING: no settings at all for vendor: " + vendorName);
									continue;
								}
		
								// Each vendor's time window, plus version and keys for kontagent,
								// is stored as one table under the vendor name; unknown vendors
								// are only logged.
								if (vendorName.equalsIgnoreCase("playhaven")) {
									Hashtable<String, String> dtm = new Hashtable<String, String>();
									if (vendorSettings.getStartDatetime() != null)
										dtm.put("start_datetime", vendorSettings.getStartDatetime());
		
									if (vendorSettings.getEndDatetime() != null)
										dtm.put("end_datetime", vendorSettings.getEndDatetime());
		
									bfgSettings.set("playhaven", dtm);
								}
								else if (vendorName.equalsIgnoreCase("hasoffers")) {
									Hashtable<String, String> dtm = new Hashtable<String, String>();
									if (vendorSettings.getStartDatetime() != null)
										dtm.put("start_datetime", vendorSettings.getStartDatetime());
		
									if (vendorSettings.getEndDatetime() != null)
										dtm.put("end_datetime", vendorSettings.getEndDatetime());
		
									bfgSettings.set("hasoffers", dtm);
								}
								else if (vendorName.equalsIgnoreCase("kontagent"))
								{
									Hashtable<String, String> dtm = new Hashtable<String, String>();
									if (vendorSettings.getStartDatetime() != null)
										dtm.put("start_datetime", vendorSettings.getStartDatetime());
		
									if (vendorSettings.getEndDatetime() != null)
										dtm.put("end_datetime", vendorSettings.getEndDatetime());

									if (vendorSettings.getAppVersion() != null)
										dtm.put("appVersion", vendorSettings.getAppVersion());

									if (vendorSettings.getApiKey1() != null)
										dtm.put("api_key1", vendorSettings.getApiKey1());

									if (vendorSettings.getApiKey2() != null)
										dtm.put("api_key2", vendorSettings.getApiKey2());

									bfgSettings.set("kontagent", dtm);
								}
								else
								{
									bfgLog.d(TAG, "WARNING: Unknown vendor" + vendorName);
								}
							}
						}

						if (startupResponseParams.getVModeOverride() != null) {
							bfgSettings.set("vmode", startupResponseParams.getVModeOverride());
							// Here the store name is compared case-insensitively.
							if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Amazon")) {
								bfgVerificationAmazon.sharedInstance().setVMode();
							} else if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google")) {
								bfgVerificationGoogle.sharedInstance().setVMode();
							}
						}

						if (startupResponseParams.getGdnEnabled() != null) {
							bfgSettings.set("dashboard_active", startupResponseParams.getGdnEnabled());
						}

					} catch (Exception e) {
						bfgLog.e(TAG, "onResponse: EXCEPTION", e);
					}

					bfgSettings.write();

					NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
					if (notificationCenter != null)
					{
						NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
						notificationCenter.postNotification(notification, 0);
					}
				}
			},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// On a network error nothing is stored or posted.
						bfgLog.e(TAG, "Error connecting to startup: " + error.toString());
					}
				});


		bfgVolley.getInstance(getBaseContext()).addToRequestQueue(jsonObjectRequest);
	}

	public static void setIsShowingNonBfgActivity(boolean mIsShowingNonBfgActivity) {
		bfgManagerInternal.sIsShowingNonBfgActivity = mIsShowingNonBfgActivity;
	}

	/**
	 * One-time initialisation: tables and flags are reset, observers registered, settings loaded,
	 * and the other singletons initialised in a fixed order.
	 */
	protected void setup(Bundle launchBundle) {
		Fabric.with(getBaseContext(), new Crashlytics());

		bfgLog.d(TAG, "BFG SDK - Initialization starting.");

		// The notification center is initialised before any observer is added.
		NSNotificationCenter.initialize();

		mEventHandler = new Handler();
		mActivityStateResumed = false;

		mNewActivityTable.clear();
		mNoKeyboardClosingActivityTable.clear();

		mIsColdStarting = true;

		mSessionCount = 0;

		// Each observer maps a notification name to a method of this class by name, so renaming a
		// handler breaks its registration.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

		bfgUtils.initialize();

		// Settings are initialised and loaded before the singletons that read them;
		// getSettingsFilename also writes app_version.
		bfgSettings.initialize();
		Context context = bfgManager.getBaseContext();
        Intent eventReceiverIntent = new Intent(context, bfgKTCustomEventManager.class);
        context.startService(eventReceiverIntent);
        bfgSettings.loadSettingsFromFile(getSettingsFilename());

        //Initialize singletons here, RAVE first.
		bfgRave.sharedInstance();
		bfgTimeManager.initialize();

		String storeName = bfgSettings.getString("app_store", "google");
		bfgSettings.getBoolean("purchaseDebugMode", false);
		bfgPurchaseInternal.initialize(storeName);
		
		mInitialized = true;
        
        bfgLocalNotificationManager.initializeWithContext(bfgManager.getWorkingContext());

		bfgRating.initialize();
        bfgReporting.initialize();
        bfgNotificationUI.initialize();
        bfgKontagent.initialize();
		bfgHasOffers.initialize();
		bfgPushManager.initialize();
		bfgGameTokenManager.initialize();
		bfgPlacementsInternal.initialize();
        bfgCrashlytics.initialize();

        // Purchase state starts at NONE so the first pause and resume pass through.
        mPurchaseState = BFG_IAP_STATE_NONE;

		// On the Google store a missing connection defers the key fetch to
		// notification_network_changed.
		if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle){
			if (isColdStarting()){
				if (checkForInternetConnection(false)) {
					bfgUtils.getAndroidStoreKey();
				} else {
					NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
				}
			}
		}

		final Activity activity = getParentViewController();
		// The parent's launch extras are reported as a push.
		if (activity != null && activity.getIntent() != null) {
			 bfgPushManager.reportPush(activity, activity.getIntent().getExtras());
		}

        bfgLog.d(TAG, "BFG SDK - Initialization complete.");

		bfgNotification.buildNotificationChannels(context);
	}

	/**
	 * Picks the settings file: upgrade settings when the stored version code is lower than the
	 * current one, for example 41 stored and 42 now, otherwise first-launch settings, including on
	 * a repeat run of the same version.
	 */
	private String getSettingsFilename()
	{
		String defaultPrecedence = "bfg_first_launch_settings";

		if (bfgSettings.get("app_version", null) == null)
		{
			if (bfgUtils.getAppVersionCode() != null)
				bfgSettings.set("app_version", bfgUtils.getAppVersionCode());

		}
		else if (bfgUtils.getAppVersionCode() != null && Integer.parseInt((String)bfgSettings.get("app_version")) < Integer.parseInt(bfgUtils.getAppVersionCode())) {
			bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
			defaultPrecedence = "bfg_upgrade_settings";
			bfgLog.debug( TAG, String.format("This is an app update, loading from %s.", defaultPrecedence) );
		}
		return defaultPrecedence;
	}

	/**
	 * Opens the games app if it is installed, otherwise offers to download it.
	 */
	@Override
	public void showMoreGames()
	{
		selectMoreGamesDisplay();
	}
}
