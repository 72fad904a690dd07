/*
 * Shows the authentication welcome toast once the game's parent activity has stayed in front for
 * two seconds after login. showIfLoggedIn checks the setting and login state, replaces any earlier
 * listener instance held in sSelfReference and starts a one-shot timer. Pause and resume
 * notifications sent to that instance cancel or restart the timer. When the timer fires with the
 * parent activity on top, WelcomeToastDialog.showToast is called and the listener is unregistered;
 * otherwise the listener stays registered so the next resume of the parent starts the wait again.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.util.Timer;
import java.util.TimerTask;

// Used to display the authflow welcome message.
public class WelcomeToast {
    /**
     * Delay before the toast is attempted; it restarts in full on every resume of the parent
     * activity.
     */
    private static final long TIMER_POLL_INTERVAL_MS = 2000;
    
    private static Timer sTimer = null;
    /**
     * Guards every read and write of sTimer in startIdleTimer and stopIdleTimer, because the task
     * that calls stopIdleTimer runs on the Timer's own background thread.
     */
    private static Object sTimerLock = new Object();
    private static WelcomeToast sSelfReference = null;

    // Call to display a welcome toast, if/when the current user is authenticated.
    public static void showIfLoggedIn(Activity parentViewController) {
        // All three must hold: the toast setting is on (default true), the user is authenticated
        // or personalized, and the caller's activity is the one bfgManager reports as parent.
        if (bfgSettings.getBoolean("bfg_toast_enabled", true) &&
                (bfgRave.sharedInstance().isCurrentAuthenticated() || bfgRave.sharedInstance().isCurrentPersonalized()) &&
                parentViewController == bfgManager.getParentViewController()) {
            NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            // Unregisters the previous instance so that only one listener receives pause and
            // resume events.
            if (null != sSelfReference) {
                notificationCenter.removeObserver(sSelfReference);
            }
            sSelfReference = new WelcomeToast();
            startIdleTimer();
            notificationCenter.removeObserver(sSelfReference);
            notificationCenter.addObserver(sSelfReference, "notification_activity_resumed", "bfg_activity_resume", null);
            notificationCenter.addObserver(sSelfReference, "notification_activity_paused", "bfg_activity_pause", null);
        }
    }
    
    // Start/reset the display timer.  If previously running, the existing timer is canceled and reset.
    private static void startIdleTimer() {
        synchronized (sTimerLock) {
            if (null != sTimer) {
                // Cancelling discards the pending task, so repeated calls push the display back by
                // another full interval.
                sTimer.cancel();
            }

            sTimer = new Timer();
            sTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Stops the timer first so that its thread does not stay alive after this
                        // one-shot task.
                        stopIdleTimer();
                        // If another activity covers the parent, the toast is skipped and the
                        // listener kept, so a later resume of the parent tries again.
                        if (bfgManager.sharedInstance().getTopMostViewController() == bfgManager.getParentViewController()) {
                            WelcomeToastDialog.showToast();
                            // Clean up.
                            NSNotificationCenter.defaultCenter().removeObserver(sSelfReference);
                            sSelfReference = null;
                        }
                    }
                }, TIMER_POLL_INTERVAL_MS);
        }
    }
    
    // Stops the display timer.
    private static void stopIdleTimer() {
        synchronized (sTimerLock) {
            if (null != sTimer) {
                sTimer.cancel();
                sTimer = null;
            }
        }
    }
    
    // Notification listener for app backgrounding.
    public void notification_activity_paused(NSNotification notification) {
        // Canceling display timer.
        stopIdleTimer();
    }
    
    public void notification_activity_resumed(NSNotification notification) {
        // A missing notification object leaves this null, which goes to the else branch unless the
        // parent is also null.
        Activity resumedActivity = null;
        Object obj = notification.getObject();
        if(obj != null){
            resumedActivity = (Activity)obj;
        }
        if (resumedActivity == bfgManager.getParentViewController()) {
            // start the timer when the activity resumes
            startIdleTimer();
        } else {
            // if something other than the app is resumed, cancel the timer
            stopIdleTimer();
        }
        
    }
}
