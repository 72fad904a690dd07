/*
 * Holds shared configuration constants: protocol and logging flags, the raw config resource name,
 * plugin class names, skin directory names, skin download preference keys with their defaults, and
 * preference keys for cached settings. Its one piece of logic resolves the local skin directory
 * from a base path and from whether a scene server host is configured, caching that answer in a
 * static field for the rest of the process.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.net.Uri;

import co.midalor.sdk.RaveSettings;

public class Constants {
	
	public static final String CORE_PROTOCOL_VERSION = "v5";
    public static final String VERSION = "3.4.3";
	public static final boolean VERBOSE_LOGGING = false;
	
	public static final String CONFIG_RAW_FILE_NAME = "config";
	public static final String CONFIG_RAW_FILE_TYPE = "raw";
	
	public static final String SHARED_DATA_DIRECTORY = ".midalor";
	
	/**
	 * The four social provider names are marked deprecated, and the plugin classes below are
	 * referred to only by fully qualified name strings, not by class references.
	 */
	@Deprecated
	public static final String SOCIAL_PROVIDER_FACEBOOK = "Facebook";
	
	@Deprecated
	public static final String SOCIAL_PROVIDER_PHONEBOOK = "Phonebook";
	
	@Deprecated
	public static final String SOCIAL_PROVIDER_GPLUS = "Google+";
	
	@Deprecated
	public static final String SOCIAL_PROVIDER_TWITTER = "Twitter";
	
	public static final String INTERNAL_DEFAULT_PLUGIN_FACEBOOK_CLASS = "co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_PHONEBOOK_CLASS = "co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_GOOGLEPLUS_CLASS = "co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_TWITTER_CLASS = "co.midalor.sdk.internal.plugin.RaveTwitterConnectPlugin";
	
	public static final String SKIN_DEFAULT_DIRECTORY = "gg_skin_default";
	public static final String SKIN_SCENE_SERVER = "scene_server_skin";
	public static final String SKIN_DOWNLOAD_DEFAULT_CACHE_DIRECTORY_PATH = "gg_skin";
	public static final String SKIN_DOWNLOAD_COMPLETE_BROADCAST_ACTION = "co.midalor.sdk.net.action.DOWNLOAD_COMPLETE";
	public static final String SKIN_DOWNLOAD_MIME_TYPE = "gg/skin/mime/type";
	public static final String SKIN_FILE_PATH_BUNDLE_KEY = "gg_skin_file_path_bundle_key";
	
	
	public static final String SKIN_PREFERENCES_FILE_NAME =  "skin_preferences";
	public static final String SKIN_DOWNLOAD_OVER_MOBILE_PREFERENCES_KEY = "download_skin_over_mobile_preferences_key";
	public static final String SKIN_DOWNLOAD_OVER_WIFI_PREFERENCES_KEY = "download_skin_over_wifi_preferences_key";
	public static final String SKIN_DOWNLOAD_OVER_ROAMING_PREFERENCES_KEY = "download_skin_over_roaming_preferences_key";
	/**
	 * Skin downloads default to Wi-Fi only: on for Wi-Fi, off for mobile data and for roaming.
	 */
	public static final boolean SKIN_DOWNLOAD_OVER_MOBILE_DEFAULT_VALUE = false;
	public static final boolean SKIN_DOWNLOAD_OVER_WIFI_DEFAULT_VALUE = true;
	public static final boolean SKIN_DOWNLOAD_OVER_ROAMING_DEFAULT_VALUE = false;
	
	public static final String SETTINGS_CACHE_PREFERENCES_KEY = "settings_cache";
	
	public static final String IS_CONTACTS_CONNECTED_PREFERENCES_KEY = "IsContactsConnected";
	
	public static final String LAST_USED_EMAIL_PREFERENCES_KEY = "LastUsedEmail";
	
	private static final String TAG = "Constants";
	
	/**
	 * Process-wide cache for getSkinDefaultDirectoryPath; once it is set, every later call returns
	 * it whatever arguments are passed.
	 */
	private static String skinPath = null;

    /**
     * Uses the context's files directory as the base path.
     */
    public static String getSkinDefaultDirectoryPath(Context aContext) {
        return getSkinDefaultDirectoryPath(aContext, null);

    }
	
	public static String getSkinDefaultDirectoryPath(Context aContext, String sharedPrefsPath) {
		// The first resolved path wins, so a different base or a scene server host configured
		// after the first call has no effect.
		if (skinPath != null) {
			return skinPath;
		}

        if (sharedPrefsPath == null) {
            sharedPrefsPath = aContext.getFilesDir().getAbsolutePath();
        }

        Uri uri = null;
        // Without a scene server host the skin lives under gg_skin_default, otherwise under
        // scene_server_skin; for example, a base of /a/files with no host resolves to
        // /a/files/gg_skin_default.
        if (RaveSettings.get(RaveSettings.General.SceneServerHost) == null) {
            uri = Uri.parse(sharedPrefsPath).buildUpon().appendPath(SKIN_DEFAULT_DIRECTORY).build();
        } else {
            uri = Uri.parse(sharedPrefsPath).buildUpon().appendPath(SKIN_SCENE_SERVER).build();
        }
		
		if (uri != null) {
			skinPath = uri.getPath();
		}
		
		return skinPath;
	}
}
