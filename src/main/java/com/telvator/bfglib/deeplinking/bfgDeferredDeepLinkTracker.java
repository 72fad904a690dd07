/*
 * Routes deferred deep-link results from the singleton tracker to one static listener. When no
 * activity is resumed, the holder is appended to a list stored in bfgSettings, and the tracker
 * subscribes to the app-resume notification. On each resume it drains that list, delivering
 * holders while activities stay resumed. Once nothing is left, it unsubscribes.
 */
package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class bfgDeferredDeepLinkTracker {
    private static final String TAG = bfgDeferredDeepLinkTracker.class.getSimpleName();
    /**
     * Static, so the last listener set replaces any earlier one; while it is null, incoming
     * holders are logged and dropped rather than cached.
     */
    private static bfgDeferredDeepLinkListener sDeepLinkListener;
    private static bfgDeferredDeepLinkTracker sDeepLinkTracker;

    private bfgDeferredDeepLinkTracker(){
        super();
    }

    /**
     * The observer registered is the singleton, which is always set here because the private
     * constructor is only reached through getInstance.
     */
    private void cacheDeferredDeepLink(bfgDeferredDeepLinkHolder deepLinkHolder) {
        try {
            // The unchecked cast throws if the stored value is not an ArrayList; the catch below
            // then logs it and the holder is lost.
            ArrayList<bfgDeferredDeepLinkHolder> deepLinkHolderArrayList = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");
            if(deepLinkHolderArrayList == null){
                deepLinkHolderArrayList = new ArrayList<bfgDeferredDeepLinkHolder>();
            }
            deepLinkHolderArrayList.add(deepLinkHolder);
            bfgSettings.set("bfg_deferred_deep_link", deepLinkHolderArrayList);
            NSNotificationCenter.defaultCenter().addObserver(sDeepLinkTracker, "notification_on_resume", "bfg_app_resume", null);
        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public static bfgDeferredDeepLinkTracker getInstance(){
        if(sDeepLinkTracker == null){
            sDeepLinkTracker = new bfgDeferredDeepLinkTracker();
        }
        return sDeepLinkTracker;
    }

    public void handleDeferredDeepLinkReceived(bfgDeferredDeepLinkHolder holder) {
        if(holder == null){
            bfgLog.debug(TAG, "Null object received for deep link holder");
            return;
        }

        if(sDeepLinkListener == null){
            bfgLog.e(TAG, "No Deep link listeners registered.");
            return;
        }

        String deferredDeepLink = holder.getDeferredDeepLink();
        String errorMessage = holder.getErrorMessage();

        // Delivery is deferred rather than made while no activity is resumed.
        if(!bfgManager.activitiesStateResumed()){
            cacheDeferredDeepLink(holder);
        } else {
            // Elapsed time from launch to delivery: launched at 10000 and delivered at 10500 gives
            // 500. For a cached holder, this includes the time spent waiting for resume.
            long timeTakenToLaunch = Calendar.getInstance().getTimeInMillis() - holder.getLaunchTimeInMillis();
            sDeepLinkListener.didReceiveDeferredDeepLink(deferredDeepLink, errorMessage, holder.getProviderId(), timeTakenToLaunch);
        }
    }

    /**
     * Invoked by name through the notification center when the app resumes.
     */
    public void notification_on_resume(NSNotification notification) {
        try {
            ArrayList<bfgDeferredDeepLinkHolder> deepLinkHolderArrayList = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");
            if(deepLinkHolderArrayList != null && !deepLinkHolderArrayList.isEmpty()){
                Iterator<bfgDeferredDeepLinkHolder> iterator = deepLinkHolderArrayList.iterator();
                // The loop stops if activities leave the resumed state partway through;
                // undelivered holders stay in the list. A holder is removed even if
                // handleDeferredDeepLinkReceived dropped it because no listener was set.
                while(iterator.hasNext() && bfgManager.activitiesStateResumed()){
                    bfgDeferredDeepLinkHolder holder = iterator.next();
                    handleDeferredDeepLinkReceived(holder);
                    iterator.remove();
                }
            }
            // Writes back the trimmed list, which may be empty or null.
            bfgSettings.set("bfg_deferred_deep_link", deepLinkHolderArrayList);
            // Stays subscribed while holders remain, so they are retried on the next resume.
            if(deepLinkHolderArrayList == null || deepLinkHolderArrayList.isEmpty()){
                NSNotificationCenter.defaultCenter().removeObserver(sDeepLinkTracker);
            }
        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public void setDeferredDeepLinkListener(bfgDeferredDeepLinkListener listener){
        bfgDeferredDeepLinkTracker.sDeepLinkListener = listener;
    }
}
