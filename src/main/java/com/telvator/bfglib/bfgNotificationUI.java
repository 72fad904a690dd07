package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Internal class to handle notifications set by BFGRating.
 */
public class bfgNotificationUI implements DialogInterface.OnDismissListener 
{
    /**
     * Log tag
     */
    private static final String TAG = "bfgNotificationUI";
    
    /**
     * Used to manage instance of bfgNotificationUI singleton
     */
    private static bfgNotificationUI sSharedInstance = null;

    /**
     * Used inside bfgNotificationUI to hold notification data for the current alert
     */
    private bfgStartupNotificationParams mAlertData;
    
    /**
     * The current notification alert view
     */
    private AlertDialog mAlertView;
    
    /**
     * Runner that displays the notification alert view on the UI thread
     */
    private Runnable mDisplayAlertRunner;

    public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";

    private static final String NOTIFICATIONS_SHOWN = "notificationsshown.pb";
    private static final String NOTIFICATIONS_MESSAGE_ID = "messageId";
    private static final String NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";
    private static final String NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";

    private static final String LINK_TYPE_INTERNAL = "internal";

    /**
     * @methodtype Initialization
     * @methodproperty static
     * @callon bfg-internal
     * @threading bfgNotificationUI is a singleton. Usually accessed from the UI thread, but there
     * may be some access from other threads like BFGNotification notifications.
     * Returns the bfgNotificationUI shared instance.
     *
     * This method may be safely called from any thread.
     * @returns The singleton instance of bfgNotificationUI
     */
    public static bfgNotificationUI sharedInstance() {
        // Returns null until initialize() has run and again after destroy(). This getter is not
        // synchronized, unlike initialize() and destroy().
        return sSharedInstance;
    }

    /**
     * @methodtype Initialization
     * @methodproperty static
     * @callon bfg-internal
     * @threading bfgNotificationUI is a singleton. Usually accessed from the UI thread, but there
     * may be some access from other threads like BFGNotification notifications.
     * Initialize bfgNotificationUI singleton
     *
     * This method may be safely called from any thread.
     */
    public synchronized static void initialize() {
        // Repeat calls keep the existing instance, so the startup-settings observer is registered
        // only once.
        if (sSharedInstance == null) {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sSharedInstance = new bfgNotificationUI();
        } else {
            bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgNotificationUI was initialized elsewhere.");
        }
    }

    /**
     * @methodtype Initialization
     * @methodproperty static
     * @callon bfg-internal
     * @threading bfgNotificationUI is a singleton. Usually accessed from the UI thread, but there
     * may be some access from other threads like BFGNotification notifications.
     * Destroy the bfgNotificationUI singleton.
     *
     * This method may be safely called from any thread.
     * Releases memory used by bfgNotificationUI
     */
    public static synchronized void destroy()
    {
        if (sSharedInstance != null) {
            // Unregister before dropping the instance, or the notification center would keep
            // calling dataUpdated on the detached object.
            NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);

            if (sSharedInstance.mAlertView != null) {
                sSharedInstance.mAlertView = null;
            }
            sSharedInstance.mDisplayAlertRunner = null;

            sSharedInstance = null;
        }
    }

    /**
     * @methodtype Initialization
     * @methodproperty constructor
     * @callon bfg-internal
     * @threading bfgNotificationUI is a singleton. Usually accessed from the UI thread, but there
     * may be some access from other threads like BFGNotification notifications.
     * Initializes an instance of bfgNotificationUI
     *
     * This method may be safely called from any thread.
     * Initializes an instance of bfgNotificationUI and adds a notification for settings updates
     * from bfgBase
     */
    public bfgNotificationUI()
    {
        // The selector is looked up by name, so renaming dataUpdated breaks this registration
        // without a compile error.
        NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

        /*
         * runnable to use for UI thread - stored in a field to avoid constructing a new instance on
         * demand
         */
        mDisplayAlertRunner = new Runnable() {
            public void run() {
                displayAlert();
            }
        };
    }

    /**
     * @methodtype String
     * @callon bfg-internal
     * @threading bfgNotificationUI is a singleton. Usually accessed from the UI thread, but there
     * may be some access from other threads like BFGNotification notifications.
     * Returns the key under which a shown notification is recorded in the pasteboard
     *
     * @param showOnce whether the notification is shown only once per user
     * @returns NOTIFICATIONS_SHOW_ONCE if showOnce is set, otherwise the app identifier
     */
    private String getBundleKey(boolean showOnce) {
        // A show-once notification is recorded under one fixed key whatever the app. Other
        // notifications are recorded under the app identifier, so each app keeps its own record
        // for them.
        return showOnce ? NOTIFICATIONS_SHOW_ONCE : bfgUtils.getAppIdentifier();
    }

    /**
     * @methodtype List
     * @callon bfg-internal
     * @threading bfgNotificationUI is a singleton. Usually accessed from the UI thread, but there
     * may be some access from other threads like BFGNotification notifications.
     * Retrieves all notification data sets from bfgSettings and matches them up to the PEAK
     * language.
     *
     * This method may be safely called from any thread.
     * Retrieves a list of the appropriately selected localized notification data
     * @returns List of the notification data matching the current language, or null if no localized notification data is available
     */
    private List<bfgStartupNotificationParams> getLocalizedNotificationsSet()
    {
        // Stays null only when there is no "notification" setting. An empty settings list gives an
        // empty result.
        List<bfgStartupNotificationParams> paramsList = null;

        @SuppressWarnings("unchecked")  // Type has been erased; cannot check generics cast.
        List<bfgStartupNotificationParams> notificationSettings = (List<bfgStartupNotificationParams>) bfgSettings.get("notification");
        if (notificationSettings != null) {

            // Keyed by message id. The first entry for an id is the default, and a later entry
            // with the same id replaces it only when its language matches the user's preferred
            // language. If several entries match, the last one wins.
            Map<Integer, bfgStartupNotificationParams> paramsMap = new HashMap<Integer, bfgStartupNotificationParams>();
            for (bfgStartupNotificationParams notificationParams : notificationSettings) {
                int messageId = notificationParams.getMessageId();
                if (!paramsMap.containsKey(messageId)) {
                    paramsMap.put(messageId, notificationParams);
                } else {
                    /**
                     * Override the default if we find that the PEAK locale
                     * matches the given value.
                     */
                    if (notificationParams.getLanguage().equalsIgnoreCase(bfgUtils.userPreferredLanguage())) {
                        paramsMap.put(messageId, notificationParams);
                    }
                }
            }

            // The result is in HashMap order, not settings order. When several notifications
            // qualify, this order decides which one dataUpdated picks.
            paramsList = new ArrayList<bfgStartupNotificationParams>(paramsMap.values());
        }

        return paramsList;
    }

    /**
     * @methodtype Callback
     * @callon bfg-internal
     * @threading bfgNotificationUI is singleton shared across threads and can be accessed from
     * multiple threads.
     * Callback for bfgNotificationUI to delay notifications until branding is complete
     *
     * This method may be safely called from any thread.
     * Callback for bfgNotificationUI to delay notifications until branding is complete
     */
    public void _handleBrandingSequenceComplete(NSNotification notification)
    {
        final bfgNotificationUI self = this;
        // Runs 500 ms after branding completes. The observer is removed inside the runnable, so
        // each registration made by displayAlert fires once.
        bfgManager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    NSNotificationCenter.defaultCenter().removeObserver(self, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                    dataUpdated(null);
                }
            }, 500);
    }


    /**
     * @methodtype Callback
     * @callon bfg-internal
     * @threading bfgNotificationUI is singleton shared across threads and can be accessed from
     * multiple threads.
     * Callback for bfgNotificationUI in response to updated notification data from bfgSettings
     * or from the ending of the current BFGViewController
     *
     * This method may be safely called from any thread.
     * Retrieves the latest notification data from BFGSettings and selects a suitable event to be viewed by the user
     */
    public void dataUpdated(NSNotification notification)
    {
        // Only one alert at a time. Data arriving while a dialog is up is ignored, not queued.
        if ( mAlertView != null ) {
            // already showing a UI. Just return.
        } else {
            // Cleared first so a selection from an earlier call is not displayed when nothing
            // qualifies now.
            mAlertData = null;

            // ********************* Find the data to use

            List<bfgStartupNotificationParams> paramsTable = getLocalizedNotificationsSet();
            if (paramsTable == null) {
                // no localized parameters to deal with. Stop here.
                return;
            }

            /**
             * Load pasteboard of previous notifications
             */
            Hashtable<Object, Hashtable<Object, Object>> pasteboard = (Hashtable) bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
            bfgLog.debug(TAG, NOTIFICATIONS_SHOWN + " pasteboard = " + pasteboard);

            /**
             * Determine which notification to show (if any)
             */

            Date currentTime = new Date();
            // A new formatter is made on each call because SimpleDateFormat keeps parse state and
            // is not thread-safe. "Z" needs an offset like "-0800", as in
            // "2015-03-01T10:30:00-0800". A value ending in "Z" or "+08:00" fails to parse.
            DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            for (bfgStartupNotificationParams params : paramsTable) {
                // "break parseTime" skips just this notification and moves to the next one. The
                // plain break at the end of the block leaves the for loop, so the first qualifying
                // notification wins.
                parseTime:
                {
                    try {
                        Date startTime = dateFormatter.parse(params.getStartDateTime());
                        Date endTime = dateFormatter.parse(params.getEndDateTime());
                        /**
                         * Check whether we're in the time window for this notification
                         */
                        if (currentTime.after(endTime) || currentTime.before(startTime)) {
                            break parseTime;
                        }

                        /**
                         * Check the pasteboard
                         */
                        String key = Integer.toString(params.getMessageId());
                        if (pasteboard.containsKey(key)) {
                            Hashtable<Object, Object> message = pasteboard.get(key);
                            // The stored value is the lastModifiedDateTime string that alertView
                            // writes, not an identifier. It is parsed with the same pattern.
                            String appIdentifier = (String) message.get(getBundleKey(params.getShowOnce() != 0));
                            if (appIdentifier != null) {
                                /**
                                 * Check its modified time vs the latest update modified time
                                 */
                                Date lastModified = dateFormatter.parse(appIdentifier);
                                Date latestModified = dateFormatter.parse(params.getLastModifiedDateTime());
                                // A recorded time equal to or later than the latest modified time
                                // counts as already shown. Updating the notification past the
                                // recorded time makes it eligible again.
                                if (lastModified.compareTo(latestModified) >= 0) {
                                    break parseTime;
                                }
                            }
                        }
                    } catch (ParseException e) {
                        // A malformed date in any field skips only this notification.
                        bfgLog.e(TAG, "Exception occurred parsing notification dates", e);
                        break parseTime;
                    }

                    mAlertData = params;
                    break;
                }
            }

            if ( mAlertData != null ) {
                Activity parentViewController = bfgManager.getParentViewController();
                if ( parentViewController != null ) {
                    // Without a parent activity nothing is displayed. mAlertData keeps the
                    // selection until the next dataUpdated clears it.
                    parentViewController.runOnUiThread(mDisplayAlertRunner);
                }
            }
        }
    }

    /**
     * @methodtype EventAction
     * @callon bfg-internal
     * @threading bfgNotificationUI is singleton shared across threads and can be accessed from
     * multiple threads.
     * Displays notifications alert view to users
     *
     * This method should only be executed on the UI thread.
     * Builds a new alert dialog from the pending notification data and shows it.
     */
    public void displayAlert() {

        if ( mAlertData != null ) {
            Activity currentVC = bfgManager.sharedInstance().getTopMostViewController();
            if (currentVC == null) {
                /*
                 * Can't display alert. Do not send messages. Go ahead and discard the pending alert.
                 */
                mAlertData = null;
            }
            else if (currentVC instanceof bfgBrandingViewController)  {
                // Cleared here and reselected later: after branding, dataUpdated runs again and
                // picks from current settings.
                mAlertData = null;
                /*
                 * Bump notification back onto the Branding closed notification.
                 */
                NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            }
            else if (currentVC.isFinishing()) {
                /*
                 * Can't display alert. Do not send messages. Go ahead and discard the pending alert.
                 */
                mAlertData = null;
            }
            else {
                AlertDialog.Builder alertViewBuilder = new AlertDialog.Builder(currentVC);

                String title = mAlertData.getTitle();
                String message = mAlertData.getMessage();
                String otherButtonTitle = mAlertData.getOtherButtonTitle();
                String cancelButtonTitle = mAlertData.getCancelButtonTitle();

                if (title != null) {
                    alertViewBuilder.setTitle(title);
                }
                if (message != null) {
                    alertViewBuilder.setMessage(message);
                }

                // A null title omits the cancel button, but an empty string still adds one. The
                // positive button below is omitted for both null and empty.
                if ( cancelButtonTitle != null ) {
                    alertViewBuilder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonIndex) {
                        	// Cancel is passed as index 0, the same path as a dismissal without a
                        	// button.
                        	alertView(dialog, 0);
                        }
                    });
                }

                /*
                 * The positive button opens the notification's link
                 */

                if ( !TextUtils.isEmpty(otherButtonTitle) ) {
                    alertViewBuilder.setPositiveButton(otherButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonIndex) {
                        	// For the positive button, buttonIndex is
                        	// DialogInterface.BUTTON_POSITIVE (-1), which is non-zero and so takes
                        	// the link branch in alertView.
                        	alertView(dialog, buttonIndex);
                        }
                    });
                }

                mAlertView = alertViewBuilder.create();
                mAlertView.setOwnerActivity(currentVC);

                // Closing the dialog any other way, such as back or activity teardown, still
                // records the notification through onDismiss.
                mAlertView.setOnDismissListener(this);

                NSNotification loginNotification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED , null);
                // OPENED is posted before show(). The matching CLOSED is posted at the end of
                // alertView.
                NSNotificationCenter.defaultCenter().postNotification(loginNotification, 0);

                mAlertView.show();
                // Paired with resumeApp() in onDismiss.
                bfgManager.pauseApp();
            }
        }
    }

    /**
     * @methodtype Event
     * @callon bfg-internal
     * @threading bfgNotificationUI is singleton shared across threads and can be accessed from
     * multiple threads.
     * Event handler for when a notification is dismissed
     * @param dialog The notification dialog that was dismissed
     */

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        /*
         * When the activity associated with the alert is being destroyed, it's convenient to
         * treat that like a negative button response. Also, there's no requirement that onDismiss
         * is called. mAlertView might not be nil.
         */
        if ( (mAlertView != null) && (mAlertView == dialog) ) {
            // A button press has already cleared mAlertView in alertView, so this runs only for
            // dismissals without a button. Those are recorded as a cancel.
            alertView(dialog, 0);
        }
        bfgManager.resumeApp();
    }

    /**
     * @methodtype Event
     * @callon bfg-internal
     * @threading bfgNotificationUI is singleton shared across threads and can be accessed from
     * multiple threads.
     * Internal handler for cleaning up, recording the shown notification and opening the appropriate URL dependent on result
     * @param alertView The notification dialog whose button was pressed
     * @param buttonIndex The index of the button that was pressed
     */
    private void alertView(DialogInterface alertView, int buttonIndex)
    {
        // Index 0 is cancel or dismiss. Any other value, including the positive button's -1,
        // follows the link.
        switch ( buttonIndex ) {
            case 0: {
            		/*
                     * Cancel button pressed, do nothing
                     */
                    Hashtable<Object, Object> parameters = new Hashtable<Object, Object>();
                    parameters.put("button", "no");
            }
            break;
            default: {
            		/*
                     * Other button pressed, open the appropriate URL
                     */
            		String otherButtonLink = mAlertData.getOtherButtonLink();
                    String otherButtonLinkType = mAlertData.getOtherButtonLinkType();
                    if ( otherButtonLink != null ) {
                        // Only "internal", in any letter case, opens the in-app browser. Every
                        // other link type leaves the app.
                        if ( otherButtonLinkType.compareToIgnoreCase(LINK_TYPE_INTERNAL) == 0 ) {
                            // open internal link in the web browser
                            bfgManager.sharedInstance().showWebBrowser(otherButtonLink);
                        }
                        else {
                            // Open req on external link
                            bfgManager.sharedInstance().setSessionEndEvent("notification");
                            bfgManager.sharedInstance().navigateToURL(otherButtonLink);
                        }
                    }
            	}
            	break;
        }

        // Cleared before the dialog finishes dismissing, so the onDismiss that follows a button
        // press does not record a second time.
        mAlertView = null;

        /*
         * Record the notification as shown
         */
        Hashtable<Object, Hashtable<Object, Object>> pasteboard = (Hashtable) bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
        // Same string form of the message id that dataUpdated looks up.
        String key = Integer.toString( (int) (mAlertData.getMessageId()) );
        Object object = pasteboard.get(key);

        Hashtable<Object, Object> message = new Hashtable<Object, Object>();
        // Start from a copy of the existing entry so values stored under other keys (other apps,
        // show-once) are kept. Only this key's value is replaced.
        if ( (object != null) && (object instanceof Hashtable) ) {
            Hashtable<?, ?> cast = (Hashtable<?, ?>) object;
            @SuppressWarnings("unchecked")
            Hashtable<Object, Object> duplicate = (Hashtable<Object, Object>) cast.clone();
            message = duplicate;
        }
        boolean showOnce = (mAlertData.getShowOnce() > 0);
        // This value is later compared with the latest modified time in dataUpdated, so it must use the same
        // date pattern.
        String date = mAlertData.getLastModifiedDateTime();

        message.put(getBundleKey(showOnce), date);

        pasteboard.remove(key.toString());
        pasteboard.put(key, message);

        // Saved before CLOSED is posted, so observers of CLOSED already see the record.
        bfgUtils.setPasteboardItem(NOTIFICATIONS_SHOWN, (Hashtable) pasteboard);

        bfgLog.debug(TAG, NOTIFICATIONS_SHOWN + " pasteboard saved = " + pasteboard);

        NSNotification loginNotification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null);
        NSNotificationCenter.defaultCenter().postNotification(loginNotification, 0);

    }

}
