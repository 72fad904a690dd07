package com.telvator.bfglib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * Static helpers for posting notifications and defining channels. An instance only carries the
 * context used for channel work.
 */
public class bfgNotification {
    public static final String NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "general";
    private static final String NOTIFICATION_CUSTOM_BACKGROUND = "custom_notification_background";

    /**
     * Channels are built at most once per process. The flag is set even when nothing new was
     * created, so later changes to the setting take effect only in a new process.
     */
    private static boolean sNotificationChannelsHaveBeenDefined = false;

    // These attributes correspond to the attributes for a notification channel in android O and above
    private static final String CHANNELDEF_ID = "id"; // public String
    private static final String CHANNELDEF_NAME = "name"; // public String
    private static final String CHANNELDEF_IMPORTANCE = "importance"; // public int (see NotificationChannel details for possible values)
    private static final String CHANNELDEF_DESCRIPTION = "description"; // public String
    private static final String CHANNELDEF_LOCK_SCREEN_VISIBILITY = "lockScreenVisibility"; // public Integer (use Notification constants for options)
    private static final String CHANNELDEF_SOUND = "sound"; // public String (either "r.default" which resolves to the built-in system sound, or the name of a raw wav file)
    private static final String CHANNELDEF_LIGHT_COLOR = "lightColor"; // public Integer (to enable)
    private static final String CHANNELDEF_SHOW_BADGE = "showBadge"; // public Boolean (use only if you wish to enable or disable badging)
    private static final String CHANNELDEF_VIBRATION = "vibration"; // public Boolean (use only if you wish to enable vibration)

    private static final String TAG = bfgNotification.class.getSimpleName();

    private Context mContext;

    private bfgNotification(Context context) {
        mContext = context;
    }

    /**
     * Builds and displays a simple notification given the passed image parameters
     * @param notificationID
     * @param message
     * @param smallIconResourceId
     * @param largeIcon
     * @param notificationSound
     * @param groupName
     * @param notificationChannelName
     */
    public static void submitNotification (Context context, int notificationID, String title, String message, int smallIconResourceId, Bitmap largeIcon, Uri notificationSound, String groupName, String notificationChannelName, PendingIntent notificationIntent, boolean shouldAutoCancel) {
        bfgNotification notificationBuilder = new bfgNotification(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationCompatBuilder;

        if (notificationChannelName == null) {
            notificationChannelName = DEFAULT_NOTIFICATION_CHANNEL_NAME;
        }

        // Below API 26 there are no channels, and the channel name is ignored.
        if (Build.VERSION.SDK_INT < 26) {
            notificationCompatBuilder = new NotificationCompat.Builder(context);
        } else {
            // Pass in the channel name requested, and the return name is either the name specified or
            // "general" if the requested name was missing ;
            notificationChannelName = notificationBuilder.findNotificationChannel(notificationChannelName);
            notificationCompatBuilder = new NotificationCompat.Builder(context, notificationChannelName);
        }

        notificationCompatBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(smallIconResourceId)
                .setContentIntent(notificationIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)) // text box style regardless of whether custom view is used
                .setAutoCancel(shouldAutoCancel);
        if (largeIcon != null) {
            notificationCompatBuilder.setLargeIcon(largeIcon);
        }
        if (notificationSound != null && Build.VERSION.SDK_INT < 26) {
            // On O and above the sound comes from the notification channel, so sound is
            // only set directly on the notification for older OS versions.
            notificationCompatBuilder.setSound(notificationSound);
        }
        if (!TextUtils.isEmpty(groupName)) {
            notificationCompatBuilder.setGroup(groupName);
        }

        // Looked up by resource name. A result of 0 means the app has no such drawable, and the
        // standard layout is used.
        final int customNotificationBackground = fetchCustomNotificationBackgroundId(context);
        if (customNotificationBackground > 0) {
            // Custom background specified, so create a custom view
            // create the collapsed view
            final RemoteViews collapsedView = createCustomNotificationView(context, R.layout.layout_notification_collapsed, largeIcon, smallIconResourceId, customNotificationBackground, title, message);
            notificationCompatBuilder.setCustomContentView(collapsedView);

            // create the expanded view
            final RemoteViews expandedView = createCustomNotificationView(context, R.layout.layout_notification_expanded, largeIcon, smallIconResourceId, customNotificationBackground, title, message);
            notificationCompatBuilder.setCustomBigContentView(expandedView);
        } else {
            bfgLog.debug(TAG, "Custom background for notifications not found.");
        }

        // Posting again with the same notificationID replaces the earlier notification instead of
        // adding another.
        manager.notify(notificationID, notificationCompatBuilder.build());
    }

    /**
     * Build notification channels for bfgNotifications, based on the definitions found in
     * the "notification_channels" setting.
     * No action is taken if the device SDK is lower than 26.
     * @param context
     *          a valid context
     */
    public static void buildNotificationChannels(Context context) {
        if (!sNotificationChannelsHaveBeenDefined && Build.VERSION.SDK_INT >= 26) {
            bfgNotification notificationBuilder = new bfgNotification(context);
            notificationBuilder.buildNotificationChannelsInternal();
        }
    }

    /**
     * Use this to build a custom view for a notification. The ID attributes used to modify the
     * supplied layouts must match the ID attributes used in the layout's XML.
     * @param context
     * @param notificationLayoutResource
     * @param iconBitmap - set to null if none is desired
     * @param smallIconResourceID - unused
     * @param customBackgroundResourceID
     * @param notificationTitle
     * @param notificationMessage
     * @return
     */
    private static RemoteViews createCustomNotificationView(final Context context, @LayoutRes int notificationLayoutResource, @Nullable final Bitmap iconBitmap, int smallIconResourceID, @DrawableRes final int customBackgroundResourceID, final String notificationTitle, final String notificationMessage) {
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), notificationLayoutResource);
        expandedView.setImageViewResource(R.id.background_image, customBackgroundResourceID);
        expandedView.setImageViewBitmap(R.id.big_icon, iconBitmap);
        // The timestamp is the time the view was built, shown in the device's time format.
        CharSequence timeText = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        expandedView.setTextViewText(R.id.timestamp, timeText);
        expandedView.setTextViewText(R.id.content_title, notificationTitle);
        expandedView.setTextViewText(R.id.content_text, notificationMessage);
        return expandedView;
    }

    private static int fetchCustomNotificationBackgroundId(Context context) {
        int resourceId = 0;
        // Look up the drawable's resource id
        try {
            resourceId = context.getResources().getIdentifier(NOTIFICATION_CUSTOM_BACKGROUND, NOTIFICATION_CUSTOM_IMAGE_TYPE, context.getPackageName());
        } catch (Exception iEx) {
            bfgLog.e(TAG,
                    "Exception occurred while attempting to fetch custom notification background: "
                            + iEx.getLocalizedMessage());
            resourceId = 0;
        }
        return resourceId;
    }

    /**
     * Build the notification channels that were defined in the "notification_channels" setting and
     * which don't already exist on the device. Channels on the device that are no longer defined are deleted.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void buildNotificationChannelsInternal() {
        Vector<Hashtable<String, String>> channelDefinitions;

        NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        channelDefinitions = getNotificationChannelDefinitions();

        List<NotificationChannel> channelsAlreadyExistingOnDevice
                = new ArrayList<>(manager.getNotificationChannels());
        // Obsolete channels are deleted first, then definitions already present on the device are
        // dropped, so only missing channels are created below. Existing channels are left as they
        // are, and changed attributes in the setting are not applied to them.
        channelsAlreadyExistingOnDevice = deleteObsoleteNotificationChannels(channelDefinitions, channelsAlreadyExistingOnDevice, manager);

        // Remove any channels from the channelDefinitions vector that already exist on the device as NotificationChannels
        channelDefinitions = removeExistingChannelsFromList(channelDefinitions, channelsAlreadyExistingOnDevice);
        if (channelDefinitions.size() > 0) {
            List<NotificationChannel> newChannels = new ArrayList<>();

            // Populate the new notification channels to send to the OS, based on attributes provided via the channelDefinitions vector
            for (Hashtable<String, String> channelDefinition : channelDefinitions) {
                // Every definition must carry an id. Ids are lowercased here and wherever they are
                // matched.
                String actualChannelName = standardizeChannelId(channelDefinition.get(CHANNELDEF_ID));
                String titleString = channelDefinition.get(CHANNELDEF_NAME);
                // Definitions with an empty id or name are skipped, including a name whose string
                // resource resolved to "". Because they never reach the device, they are tried
                // again in a later process.
                if (TextUtils.isEmpty(actualChannelName) || TextUtils.isEmpty(titleString)) {
                    continue;
                }
                // A missing or non-numeric importance falls back to IMPORTANCE_DEFAULT.
                int importance = bfgTextUtils.parseInt(channelDefinition.get(CHANNELDEF_IMPORTANCE), NotificationManager.IMPORTANCE_DEFAULT);
                NotificationChannel channel = new NotificationChannel(actualChannelName, titleString, importance);
                String description = channelDefinition.get(CHANNELDEF_DESCRIPTION);
                if (description != null) {
                    channel.setDescription(description);
                }

                // Integer.MIN_VALUE matches none of the visibility constants, so a missing or
                // unparsable value leaves the channel default.
                int lockScreenVisibility = bfgTextUtils.parseInt(channelDefinition.get(CHANNELDEF_LOCK_SCREEN_VISIBILITY), Integer.MIN_VALUE);
                switch (lockScreenVisibility) {
                    case Notification.VISIBILITY_PUBLIC:
                    case Notification.VISIBILITY_PRIVATE:
                    case Notification.VISIBILITY_SECRET:
                        channel.setLockscreenVisibility(lockScreenVisibility);
                        break;
                    default:
                        // Lock screen visibility value is not specified
                }
                String soundName = channelDefinition.get(CHANNELDEF_SOUND);
                if (!TextUtils.isEmpty(soundName)) {
                    try {
                        Uri soundUri;
                        // r.default is a quick way to ask for the default system sound
                        // if that's specified instead of a raw resource, then
                        // ask the OS for the default sound
                        if (soundName.equalsIgnoreCase("r.default")) {
                            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            // Build a URL that refers to the specified raw resource
                            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName() + "/raw/" + soundName);
                        }
                        AudioAttributes soundAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();
                        channel.setSound(soundUri, soundAttributes);
                    } catch (Exception iEx) {
                        bfgLog.w(TAG, String.format("Unable to find sound resource: %s. No sound defined for notification channel '%s'" , soundName, actualChannelName));
                    }
                }
                // A missing value or 0 leaves lights off, so black cannot be used as the light
                // color.
                int lightColor = bfgTextUtils.hexToInt(channelDefinition.get(CHANNELDEF_LIGHT_COLOR), 0);
                if (lightColor != 0) {
                    channel.setLightColor(lightColor);
                    channel.enableLights(true);
                }
                // parseBoolean is true only for "true" in any case. Vibration is only ever
                // switched on here, never explicitly off.
                boolean vibration = Boolean.parseBoolean(channelDefinition.get(CHANNELDEF_VIBRATION));
                if (vibration) {
                    channel.enableVibration(vibration);
                }
                // Badging is set only when the key is present; otherwise the platform default
                // applies.
                if (channelDefinition.containsKey(CHANNELDEF_SHOW_BADGE)) {
                    channel.setShowBadge(Boolean.parseBoolean(channelDefinition.get(CHANNELDEF_SHOW_BADGE)));
                }
                newChannels.add(channel);
            }
            // All new channels are registered in one call.
            manager.createNotificationChannels(newChannels);
        }
        sNotificationChannelsHaveBeenDefined = true;
    }

    /**
     * Delete any NotificationChannels that exist on the device but which aren't in the
     * channel definitions.
     *
     * @param channelDefinitions
     *          The list of notification channel definitions
     * @param channelsAlreadyExistingOnDevice
     *          The list of notification channels already created on the device
     * @param manager
     *          notification manager
     * @return A list of NotificationChannels currently existing on the device minus any obsoletes
     */
    @TargetApi(26)
    private List<NotificationChannel> deleteObsoleteNotificationChannels(Vector<Hashtable<String, String>> channelDefinitions, List<NotificationChannel> channelsAlreadyExistingOnDevice, NotificationManager manager) {
        List<NotificationChannel> ret = channelsAlreadyExistingOnDevice;

        // check for notification channels existing on the device that aren't defined in the notification channel definitions and delete them
        ListIterator li = ret.listIterator();
        while (li.hasNext()) {
            NotificationChannel channelWeAreChecking = (NotificationChannel) li.next();
            boolean shouldKill = true;
            String channelID = channelWeAreChecking.getId();
            for (final Hashtable<String, String> channelDefinition : channelDefinitions) {
                // Case-insensitive match on the standardized id. A definition without an id never
                // keeps a channel. The general channel is always among the definitions, so it is
                // never deleted.
                if (channelDefinition.containsKey(CHANNELDEF_ID) && standardizeChannelId(channelDefinition.get(CHANNELDEF_ID)).equalsIgnoreCase(channelID)) {
                    shouldKill = false;
                    break;
                }
            }
            if (shouldKill) {
                manager.deleteNotificationChannel(channelID);
                // Keeps the returned list in step with the deletions, so later steps see only
                // surviving channels.
                li.remove();
            }
        }
        return ret;
    }

    /**
     * Walk the supplied list of channel definitions and remove any channels that are already existing
     * on the device
     * @param channelDefinitions
     * @param channelsAlreadyExistingOnDevice
     * @return
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String, String>> removeExistingChannelsFromList(Vector<Hashtable<String, String>> channelDefinitions, List<NotificationChannel> channelsAlreadyExistingOnDevice) {
        Vector<Hashtable<String, String>> ret = channelDefinitions;
        // check for notification channels defined in the notification channel definitions and already existing on the device
        ListIterator li = ret.listIterator();
        outer:
        while (li.hasNext()) {
            Hashtable<String, String> channelDetails = (Hashtable<String, String>) li.next();
            String channelID = standardizeChannelId(channelDetails.get(CHANNELDEF_ID));
            for (final NotificationChannel channel : channelsAlreadyExistingOnDevice) {
                if (channel.getId().equalsIgnoreCase(channelID)) {
                    // Removes the definition in place through the iterator. The continue skips the
                    // remaining device channels for this definition.
                    li.remove();
                    continue outer;
                }
            }
        }
        return ret;
    }

    /**
     * Retrieve the list of notification channel definitions from the "notification_channels" setting,
     * adding the general channel if it is missing. Values with an R.string prefix are replaced by
     * the localized string they refer to.
     * @return
     */
    private Vector<Hashtable<String, String>> getNotificationChannelDefinitions() {
        // The setting must be a Vector of Hashtables of strings; any other type fails this cast.
        Vector<Hashtable<String, String>> channelDefinitions = (Vector<Hashtable<String, String>>) bfgSettings.get("notification_channels");
        if (channelDefinitions == null) {
            bfgLog.w(TAG, "No notification channels found in settings");
            channelDefinitions = new Vector<>();
        }

        // create the general channel if it doesn't exist already
        boolean hasGeneralChannel = false;
        for (Hashtable<String, String> definition : channelDefinitions) {
            // Case-insensitive, so a definition with id "General" counts as the general channel.
            if (definition.get(CHANNELDEF_ID).equalsIgnoreCase(DEFAULT_NOTIFICATION_CHANNEL_NAME)) {
                hasGeneralChannel = true;
                break;
            }
        }
        if (!hasGeneralChannel) {
            Hashtable<String, String> generalChannelTable = new Hashtable<>();
            generalChannelTable.put(CHANNELDEF_ID, DEFAULT_NOTIFICATION_CHANNEL_NAME);
            String title = bfgTextUtils.getLocalizedString(mContext, R.string.default_notification_channel_title, "General Notifications");
            generalChannelTable.put(CHANNELDEF_NAME, title);
            generalChannelTable.put(CHANNELDEF_IMPORTANCE, "3"); // NotificationManager.IMPORTANCE_DEFAULT
            channelDefinitions.add(generalChannelTable);
        }

        // Convert any R.string definitions in the list to real titles
        for (Hashtable<String, String> channelDefinition : channelDefinitions) {
            for (Map.Entry<String,String> entry : channelDefinition.entrySet()) {
                // A value like "R.string.channel_news_title" is replaced by the string resource
                // named channel_news_title, and a missing resource gives "". The "R.strings."
                // prefix is accepted as well.
                if (entry.getValue().startsWith("R.string.")) {
                    entry.setValue(bfgTextUtils.getLocalizedString(mContext, entry.getValue().substring("R.string.".length()), ""));
                }
                if (entry.getValue().startsWith("R.strings.")) {
                    entry.setValue(bfgTextUtils.getLocalizedString(mContext, entry.getValue().substring("R.strings.".length()), ""));
                }

            }
        }
        return channelDefinitions;
    }

    /**
     * Lowercases using the default locale. A null id fails here.
     */
    private String standardizeChannelId(String channelId) {
        return channelId.toLowerCase();
    }

    /**
     * See if the channel name provided by the caller is a valid channel name that already exists
     * on the device. If it doesn't, "general" is returned as a fallback.
     * @param suppliedChannelName
     *      A channel name specified by the caller
     * @return
     *      The matching channel id on the device if it exists. "general" if passed channel is missing.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String findNotificationChannel(String suppliedChannelName) {
        // Returned even when no "general" channel exists on the device.
        String correctedChannelName = "general";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> channelsAlreadyExistingOnDevice = manager.getNotificationChannels();
            // For example, "News" becomes "news" and matches a device channel with id "news". The
            // device's own id is returned.
            suppliedChannelName = standardizeChannelId(suppliedChannelName);
            for (final NotificationChannel channel : channelsAlreadyExistingOnDevice) {
                if (channel.getId().equalsIgnoreCase(suppliedChannelName)) {
                    correctedChannelName = channel.getId();
                    break;
                }
            }
        }
        return correctedChannelName;
    }

}
