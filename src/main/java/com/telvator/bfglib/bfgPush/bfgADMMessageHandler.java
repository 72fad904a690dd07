/*
 * Receives Amazon Device Messaging callbacks in this service. Incoming messages are turned into a
 * local notification through bfgPushManager. Registration, unregistration and registration errors
 * are logged and then broadcast through the default NSNotificationCenter under the three name
 * constants. The broadcast object is the registration id or the error text.
 */
package com.telvator.bfglib.bfgPush;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgADMMessageHandler extends ADMMessageHandlerBase {
    public static final String TAG = "bfgADMMessageHandler";

    /**
     * Listeners must match these exact strings to receive the registration results posted below.
     */
    public final static String REGISTERED_NOTIFICATION = "AMAZON_REGISTERED_NOTIFICATION";
    public final static String UNREGISTERED_NOTIFICATION = "AMAZON_UNREGISTERED_NOTIFICATION";
    public final static String REGISTRATION_FAILED_NOTIFICATION = "AMAZON_REGISTRATION_FAILED_NOTIFICATION";

    private static final String MESSAGE_KEY = "message";
    private static final String TITLE_KEY = "title";

    /**
     * The no-argument constructor binds this receiver to bfgADMMessageHandler, so messages it
     * receives are handed to this handler class.
     */
    public static class Receiver extends ADMMessageReceiver {

        public Receiver() {
            super(bfgADMMessageHandler.class);
        }
    }

    public bfgADMMessageHandler() {
        super("bfgADMMessageHandler");
    }

    @Override
    protected void onMessage(Intent intent) {
        final Bundle extras = intent.getExtras();
        String message = null;
        String title = null;
        // With no extras, message and title stay null and sendNotification is still called with
        // those nulls.
        if (extras != null) {
            message = extras.getString(MESSAGE_KEY, null);
            // The application label is resolved on every message, even when the extras already
            // carry a title.
            title = extras.getString(TITLE_KEY, getString(getApplicationInfo().labelRes));
        }

        bfgPushManager.sendNotification(getBaseContext(), message, title, extras, null, true);
        bfgLog.debug("bfgSampleADMMessage", "Got a message: " + message + ", " + title);
    }

    @Override
    protected void onRegistered(String registrationId) {
        bfgLog.d(TAG, "BFG SDK - onRegistered: " + registrationId);
        // If no default center exists, the registration id is only logged and no listener is told.
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(REGISTERED_NOTIFICATION, registrationId), 0L);
        }
    }

    @Override
    protected void onUnregistered(String registrationId) {
        bfgLog.d(TAG, "BFG SDK - onUnregistered: " + registrationId);
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(UNREGISTERED_NOTIFICATION, registrationId), 0L);
        }
    }

    @Override
    protected void onRegistrationError(String error) {
        bfgLog.e("bfgSampleADMMessage", "onRegisterationError: " + error);
        // The error text becomes the notification object, so listeners read it the way they read a
        // registration id.
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(REGISTRATION_FAILED_NOTIFICATION, error), 0L);
        }
    }
}
