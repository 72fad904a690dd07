/*
 * Keeps one process-wide store of library settings in two Hashtables. The first holds persisted
 * values that are loaded from and saved to disk. The second holds overrides from a bundled
 * resource, and every read checks it first. Callers initialize the shared instance with a Context,
 * then loadSettingsFromFile merges a JSON defaults resource into the stored values and reloads the
 * overrides. set changes only the persisted table and posts a change notification; write saves it,
 * and app pause and stop notifications also trigger it. Typed getters coerce stored Strings or
 * Numbers, and the JSON helpers convert between org.json objects and nested Hashtable/Vector
 * trees.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings
{
    /**
     * Name of the notification that set posts after each change; its info table carries the key
     * under "key" and, unless the value was null and the key was removed, the new value under
     * "value".
     */
    public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";
    
    public static final String BFG_TOAST_ENABLED			= "bfg_toast_enabled";

    /**
     * The key names below are for callers of get and set; none of them is referenced inside this
     * class.
     */
    public static final String BFG_SETTING_UID = "UID";
    public static final String BFG_SETTING_BFGUDID = "BFGUDID";
    public static final String BFG_SETTING_GDN = "bfg_gdn";
    public static final String BFG_SETTING_AAID_ENABLED = "amazonAdvertisingEnabled";
    public static final String BFG_SETTING_AAID = "AmazonAdvertisingID";
    public static final String BFG_SETTING_GAID_ENABLED = "googleAdvertisingEnabled";
    public static final String BFG_SETTING_GAID = "GoogleAdvertisingID";
    public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";
    public static final String BFG_SETTING_KONTAGENT = "kontagent";
    public static final String BFG_SETTING_HASOFFERS = "hasoffers";
    public static final String BFG_SETTING_PLAYHAVEN = "playhaven";

    public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";

    public static final String BFG_SETTING_VMODE = "vmode";

    public static final String BFG_SETTING_STORE_KEY				= "android_store_key";
    public static final String BFG_SETTING_MESSAGE_ENV				= "message_env";
    public static final String BFG_SETTING_APP_ID					= "app_store_id";
    public static final String BFG_SETTING_APP_STORE				= "app_store";
    public static final String BFG_SETTING_RATING_USED				= "rating_happened";
    public static final String BFG_SETTING_RATING_ENABLED			= "ratings_prompt";
    public static final String BFG_SETTING_RATING_URL				= "rating_url";
    public static final String BFG_SETTING_REVIEW_URL				= "review_url";
    public static final String BFG_SETTING_REPORTING_PERCENTAGE 	= "reportingPercentage";
    public static final String BFG_SETTING_AUTHFLOW_REPORTING_PERCENTAGE = "authFlowReportingSamplePercentage";
    public static final String BFG_SETTING_NOTIFICATION_PROMPTS 	= "notification";
    public static final String BFG_SETTING_DEFAULT_IAP_APPID		= "iap_default_product_id";
    public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE	= "reporting_price_override";
    public static final String BFG_SETTING_CRASH_ANALYTICS			= "crashanalytics";
    public static final String BFG_SETTING_RAVE						= "rave";
    public static final String BFG_SETTING_MOBILE_SERVICE_DBG       = "mts_serverdomain";
    public static final String BFG_SETTING_PLACEMENT_DEBUG_MODE     = "placementDebugMode";
    public static final String BFG_SETTING_JAILED_SKUS              = "jailed_skus";
    
    public static final String BFG_SETTING_SESSION_ID				= "session_id";
    public static final String BFG_SETTING_SESSION_STARTTIME		= "session_starttime";
    public static final String BFG_SETTING_SESSION_ENDTIME			= "session_endtime";
    public static final String BFG_SETTING_SESSION_PLAYTIME			= "game_playtime";
    public static final String BFG_SETTING_LAST_KNOWN_SESSION_DURATION   = "session_duration";
    
    public static final String BFG_SETTING_GAME_SERVICE_IDENTIFIER 		= "game_service_identifier";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN 			= "game_service_token";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT 		= "game_service_token_environment";
    
    public static final String BFGSETTING_AMZN_USERID				= "iap_amzn_user_id";

    public static final String BFGSETTING_NEWSLETTER_SENT			= "newsletter_subscribed";

    public static final String BFGPROMODASHBOARD_SETTING_ENABLED				= "dashboard_active";
    public static final String BFGPROMODASHBOARD_SETTING_LAST_SHOWN_DTM			= "dashboard_last_shown_dtm";
    public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT				= "dashboard_timeout";
    public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN		= "dashboard_show_after_this_many_runs";

    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID   = "local_notification_sequence_id";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET   		= "local_notification_set";

    public static final String BFG_DEFERRED_DEEP_LINK = "bfg_deferred_deep_link";
    
    public static final String BFG_OVERRIDE_APP_NAME = "bfg_override_app_name";

    public static final String BFG_UA_TEST_DATABASE_PATH = "ua_test_database_path";
    public static final String BFG_UA_TEST_SCRIPT_PATH = "ua_test_script_path";
    
    public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";
    
    /**
     * Merges the named resource into the stored settings and only then reloads the overrides, so a
     * non-null override wins over both disk values and defaults on every read. The shared instance
     * is created on demand if initialize has not yet run.
     */
    public static void loadSettingsFromFile(String fileName)
    {
    	bfgSettings settings = getSharedInstance();
    	if (settings != null) 
    	{
    		settings.loadDefaults(fileName);
    		settings.loadOverrideSettings();
    		bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
    	}
    	else 
    	{
			bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n" +
				"bfgSettings shared instance is currently null, unable to load default file.");
    	}
    }
    
	private static final String TAG = "bfgSettings";
	/**
	 * Static and shared; set by initializeWithContext, otherwise filled from
	 * bfgManager.getWorkingContext the first time settings are read from disk.
	 */
	private static Context mContext = null;
	/**
	 * Lazily created singleton; destroy does not clear it, and initialize only assigns it while it
	 * is null.
	 */
	private static bfgSettings sSharedInstance = null;
	/**
	 * Persisted table: filled by loadFromDisk and loadDefaults, changed by set, and written by
	 * saveToFile.
	 */
	private Hashtable<String, Object> mSettings = null;
	/**
	 * Resource-supplied values that get and getBoolean consult first; saveToFile does not write
	 * them, so they come back only from the resource on the next loadOverrideSettings.
	 */
	private Hashtable<String, Object> mOverrideSettings = null;
	
	/**
	 * Name under which mSettings is read from and written to disk.
	 */
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";
	private static final String BFGLIB_OVERRIDE_PREFERENCES = "bfglib_settings_override";
	
	/**
	 * The context must be stored before initialize because loadFromDisk runs inside it and reads
	 * mContext; if the instance already exists, the new context is kept but nothing is reloaded.
	 */
	public static void initializeWithContext(Context ctx)
	{
		mContext = ctx;
		initialize();
	}
	
	/**
	 * Creates the instance at most once, with both tables empty before loadFromDisk fills the
	 * persisted one. Observer registration for "bfg_app_pause" and "bfg_app_stop" runs on every
	 * call, including when the instance already existed.
	 */
	public static void initialize()
	{	
		if (sSharedInstance == null) 
		{
			sSharedInstance = new bfgSettings();
			sSharedInstance.mSettings = new Hashtable<String, Object>();
			sSharedInstance.mOverrideSettings = new Hashtable<String, Object>();
			sSharedInstance.loadFromDisk();
			
			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
		}
		
		if(sSharedInstance != null)
		{
			NSNotificationCenter center = NSNotificationCenter.defaultCenter();
			if(center != null)
			{
				// Both events are routed to notificationResignation by its name as a string, so
				// renaming that method must be matched here.
				center.addObserver(sSharedInstance, "notificationResignation", "bfg_app_pause", null);
				center.addObserver(sSharedInstance, "notificationResignation", "bfg_app_stop", null);
			}
		}
	}
	
	/**
	 * Synchronized so concurrent first callers through this path do not each run initialize.
	 */
	private static synchronized bfgSettings getSharedInstance()
	{
		if (sSharedInstance == null) {
			initialize();
		}
		
		return sSharedInstance;
	}
	
	/**
	 * Only unregisters the pause/stop observers; the instance and its tables stay, so later
	 * get/set calls still work and initialize would register the observers again.
	 */
	public static void destroy()
	{
		if(sSharedInstance != null)
		{
			NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
		}
	}
	
	/**
	 * Receives the pause and stop notifications registered in initialize, so values changed
	 * through set reach disk on those events.
	 */
	public void notificationResignation(NSNotification n)
	{
		write();
	}

	/**
	 * mSettings is replaced by whatever bfgUtils.readFromDisk returns, which receives the empty
	 * table created in initialize.
	 */
	private void loadFromDisk()
	{
		//*** Load the settings
		if (mContext == null) {
			mContext = bfgManager.getWorkingContext();
		}
		mSettings = bfgUtils.readFromDisk(mContext, BFGLIB_PREFERENCES, mSettings);
	}
	
	/**
	 * Each key in the defaults resource is added only when the stored table has no value for it,
	 * so values saved on earlier runs survive; the resource name "bfg_upgrade_settings" (any case)
	 * instead overwrites every key it lists. Example: stored {vmode: 1} with defaults {vmode: 0,
	 * rave: true} gives {vmode: 1, rave: true}, but as the upgrade file it gives {vmode: 0, rave:
	 * true}. Keys absent from the resource are never removed.
	 */
	public void loadDefaults(String fileName)
	{
		Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes(fileName);
		if (defaults == null) {
			// This older resource name is tried only when the requested one yields null.
			defaults = bfgUtils.getJSONObjectFromRes("bfg_default_settings");
			if (defaults != null) {
				bfgLog.e(TAG, String.format("WARNING: Using deprecated %s file.", "bfg_default_settings"));
			} else {
				bfgLog.e(TAG, "WARNING: No first launch settings!");
			}
		} else {
			bfgLog.debug(TAG, String.format("Creating first launch values in settings with: %s", defaults));
		}
		
		if (defaults != null) 
		{
			if (mSettings == null){
				// The defaults table itself becomes the persisted table, not a copy.
				mSettings = defaults;
			} else {
				for(String key : defaults.keySet()) {					
					Object value = defaults.get(key);
					if ((mSettings.get(key) == null) || (fileName.equalsIgnoreCase("bfg_upgrade_settings"))) {
						mSettings.put(key, value);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the override table wholesale rather than merging, so a key dropped from the
	 * resource stops overriding; with no resource, all overrides are cleared.
	 */
	private void loadOverrideSettings()
	{
		Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes("bfg_override_settings");
		if(defaults != null) {
			mOverrideSettings = defaults;
		} else {
			mOverrideSettings.clear();
		}
	}
	
	/**
	 * Writes only mSettings, using bfgManager's working context rather than mContext.
	 */
	public void saveToFile()
	{
		bfgUtils.writeToFile(bfgManager.getWorkingContext(), BFGLIB_PREFERENCES, mSettings);
	}
	
	/**
	 * Saving is explicit: set changes memory only, so changes reach disk when this runs or a
	 * pause/stop notification arrives.
	 */
	public static void write()
	{
		bfgSettings settingsSharedInstance = getSharedInstance();
		if (settingsSharedInstance != null) {
			settingsSharedInstance.saveToFile();
		}
	}
	
	/**
	 * A null value removes the key instead of storing it, since Hashtable rejects null values.
	 * Only the persisted table changes, so while mOverrideSettings holds the key, get keeps
	 * returning the override. Nothing is saved here; call write. A null key makes Hashtable put or
	 * remove throw NullPointerException.
	 */
	public static void set(String key, Object value)
	{
		//*** Set a setting
		bfgSettings settingsSharedInstance = getSharedInstance();
		if (settingsSharedInstance != null) {
			if (value != null) {
				settingsSharedInstance.mSettings.put(key, value);
			} else {
				settingsSharedInstance.mSettings.remove(key);
			}
			
			Hashtable<String, Object> info = new Hashtable<String, Object>();
			info.put("key", key);
			if (value != null) {
				info.put("value", value);
			}
			// Posted on every call, even when the value is unchanged, and only after the table is
			// updated, so observers calling get see the new value unless an override hides it.
			NSNotification note = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, info);
			if(NSNotificationCenter.defaultCenter() != null)
			{
				NSNotificationCenter.defaultCenter().postNotification(note, 0);
			}
		}
	}
	
	/**
	 * A non-null override is used whenever present; otherwise the persisted value, or null if
	 * neither table holds the key.
	 */
	public static Object get(String key)
	{
		//*** Return a setting
		Object retValue = null;
		bfgSettings settingsSharedInstance = getSharedInstance();
		if (settingsSharedInstance != null) 
		{
			retValue = (settingsSharedInstance.mOverrideSettings.get(key) == null )? settingsSharedInstance.mSettings.get(key) : settingsSharedInstance.mOverrideSettings.get(key);
		}
		
		return retValue;
	}
	
	/**
	 * Same lookup as get(key), then defaultValue stands in for a missing key; a stored value is
	 * returned as is even if its type differs from defaultValue.
	 */
	public static Object get(String key, Object defaultValue)
	{
		Object retValue = null;
		bfgSettings settingsSharedInstance = getSharedInstance();
		if (settingsSharedInstance != null) 
		{
			retValue = (settingsSharedInstance.mOverrideSettings.get(key) == null )? settingsSharedInstance.mSettings.get(key) : settingsSharedInstance.mOverrideSettings.get(key);
		}
		
		if (retValue == null) {
			retValue = defaultValue;
		}
		
		return retValue;
	}
	
	/**
	 * Strings are parsed and Numbers truncated toward zero, so "42" gives 42 and 3.9 gives 3; a
	 * Long beyond the int range keeps only its low 32 bits, so 4294967297 gives 1. Any other type,
	 * or a missing key, gives defaultValue. Text that is not a valid int makes Integer.valueOf
	 * throw NumberFormatException, which propagates to the caller.
	 */
	public static int getInteger(String key, int defaultValue)
	{
		int retValue = defaultValue;
		Object object = get(key);
		if (object instanceof String) 
		{
			retValue = Integer.valueOf((String)object).intValue();
		}
		else if (object instanceof Number)	
		{
			retValue = ((Number)object).intValue();
		}
		
		return retValue;
	}
	
	/**
	 * Same coercion as getInteger using Double.valueOf, so "2.5" gives 2.5 and an Integer 3 gives
	 * 3.0; unparsable text throws NumberFormatException.
	 */
	public static double getDouble(String key, double defaultValue)
	{
		double retValue = defaultValue;
		Object object = get(key);
		if (object instanceof String) 
		{
			retValue = Double.valueOf((String)object).doubleValue();
		}
		else if (object instanceof Number)	
		{
			retValue = ((Number)object).doubleValue();
		}
		
		return retValue;
	}
	
	/**
	 * Long.valueOf's result is unboxed into the primitive; a decimal string such as "1.5" throws
	 * NumberFormatException, while a stored Double 1.5 truncates to 1.
	 */
	public static long getLong(String key, long defaultValue)
	{
		long retValue = defaultValue;
		Object object = get(key);
		if (object instanceof String) 
		{
			retValue = Long.valueOf((String)object);
		}
		else if (object instanceof Number)	
		{
			retValue = ((Number)object).longValue();
		}
		
		return retValue;
	}
	
	/**
	 * Any non-null value is converted with toString, so an Integer 7 gives "7" and a Vector gives
	 * its bracketed list form; only a missing key yields defaultValue.
	 */
	public static String getString(String key, String defaultValue)
	{
		//*** Return a setting
		String retValue = defaultValue;
		Object object = get(key);
		if (object != null) 
		{
			retValue = object.toString();
		}
		
		return retValue;
	}
	
	/**
	 * Chooses the table by whether the override holds the key, then leaves parsing and the
	 * fallback to bfgUtils.readBooleanFromDictionary. Calls made before initialize always return
	 * defaultValue.
	 */
	public static boolean getBoolean(String key, boolean defaultValue)
	{
		boolean retValue = defaultValue;
		// Reads the current instance without creating one
		bfgSettings settingsSharedInstance = sSharedInstance;
		if (settingsSharedInstance != null) 
		{
			if (settingsSharedInstance.mOverrideSettings.get(key) != null)
			{
				retValue = bfgUtils.readBooleanFromDictionary(settingsSharedInstance.mOverrideSettings, key, defaultValue);
			}
			else
			{
				retValue = bfgUtils.readBooleanFromDictionary(settingsSharedInstance.mSettings, key, defaultValue);
			}
		}
		
		return retValue;
	}
	
	/**
	 * Checks only that the value is a Vector; its elements are not inspected, so a Vector of
	 * Hashtables also passes and reading its elements as Strings throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<String> getStringVector(String key, Vector<String> defaultValue)
	{
		Vector<String> retValue = defaultValue;
		Object object = get(key);
		if (object instanceof Vector<?>) 
		{
			retValue = (Vector<String>)object;
		}
		
		return retValue;
	}
	
	/**
	 * Accepts a Vector only when it is non-empty and its first element is a Hashtable, so an empty
	 * Vector returns defaultValue; later elements are not checked.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> defaultValue)
	{
		Vector<Hashtable<String, Object>> retValue = defaultValue;
		Object object = get(key);
		if (object instanceof Vector<?>) 
		{
			Vector<?> objectVector = (Vector<?>)object;
			if ( (objectVector.size() > 0) && (objectVector.elementAt(0) instanceof Hashtable<?,?>) ) {
				retValue = (Vector<Hashtable<String, Object>>)object;
			}
		}
		
		return retValue;
	}
	
	//***** JSON HANDLING *****
	@SuppressWarnings("unchecked")
	private static Hashtable<String, Object> parseJSONObject(JSONObject jsonObject, Hashtable<String, Object> dict)
    {
        // Merges into dict, or into a new table when dict is null, overwriting keys it already
        // has. Nested objects become Hashtables, and arrays become Vectors whose element kind
        // follows the first element. If a later array element is not a JSONObject, the cast
        // throws, the catch logs it, and dict comes back with only the keys handled so far. A JSON
        // null is stored as the org.json NULL marker.
        if (dict == null)
        {
            dict = new Hashtable<String,Object>();
        }

        try
        {
			Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext())
            {
                Object keyObject = keys.next();
                if (keyObject instanceof String)
                {
                	String key = (String)keyObject;
                    Object value = jsonObject.get(key);

                    if (value instanceof JSONArray)
                    {
                        JSONArray jsonArray = (JSONArray)value;
                        int jsonLen = jsonArray.length();

                        Vector<Object> objArray = new Vector<Object>();
                        if (jsonLen > 0)
                        {
                            Object firstObj = jsonArray.get(0);
                            if (firstObj instanceof String)
                            {
                                for(int i = 0; i < jsonLen; i++)
                                {
                                    // Each element is stringified, so a later number such as 5 in
                                    // ["a", 5] is stored as "5".
                                    objArray.add(jsonArray.get(i).toString());
                                }
                            }
                            else if (firstObj instanceof JSONObject)
                            {
                                for(int i = 0; i < jsonLen; i++)
                                {
                                    objArray.add( parseJSONObject((JSONObject)jsonArray.get(i), null) );
                                }
                            }
                        }

                        // Arrays whose first element is neither a string nor an
                        // object are stored empty
                        dict.put(key, objArray);

                    } else if (value instanceof JSONObject) {
                    	Hashtable<String, Object> childObject = parseJSONObject((JSONObject)value, null);
                        if (childObject != null && childObject instanceof Hashtable<?, ?>)
                        {
                            dict.put(key, childObject);
                        }
                    }
                    else
                    {
                        dict.put(key, value);
                    }
                }
            }
        }
        catch(Exception e)
        {
            bfgLog.debug(TAG, "parseJSONObject: Exception encountered parsing JSON object", e);
        }

        return dict;
    }
    
    /**
     * Tries the text as a JSON object first, then as an array stored under the single key
     * "unnamed-array"; for example, ["a","b"] gives {unnamed-array: [a, b]}. A null string, or
     * text that is neither, returns dict unchanged, which may be null.
     */
    @SuppressWarnings("unchecked")
	public static Hashtable<String,Object> readFromJSON(String jsonString, Hashtable<String, Object> dict)
    {
        Hashtable<String, Object> returnDict = dict;
        JSONObject jsonObject = null;

        if (jsonString != null)
        {
            try
            {
                jsonObject = new JSONObject(jsonString);
                returnDict = parseJSONObject(jsonObject, dict);
            }
            catch(Exception e)
            {
                // Not a JSON object; fall back to parsing it as an array below
                bfgLog.debug(TAG, "Failed to read JSON string as object, trying array");
            }

            // jsonObject stays null only when the object constructor threw, because it is assigned
            // before parseJSONObject runs.
            if (jsonObject == null)
            {
                try
                {
                    JSONObject fakeJsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray(jsonString);
                    fakeJsonObject.put("unnamed-array", jsonArray);

                    returnDict = parseJSONObject(fakeJsonObject, dict);
                }
                catch(Exception e)
                {
                    bfgLog.debug(TAG, "Failed to read JSON string as array", e);
                }
            }
        }

        return returnDict;
    }
    
    /**
     * Reverses parseJSONObject: Hashtables become JSONObjects and Vectors become JSONArrays, again
     * typed by the first element. A non-empty Vector whose first element is neither a String nor a
     * Hashtable is left out of the result. Any exception, including the one a null dict causes at
     * keySet, is logged, and the JSONObject built so far is returned.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject writeJSONObject(Hashtable<String, Object> dict)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
        	Set<String> set = dict.keySet();
			for (String key : set)
        	{
                Object value = dict.get(key);

                if (value instanceof Hashtable)
                {
                	Hashtable<String, Object> castedValue = (Hashtable<String, Object>) value;
                    jsonObject.put(key,  writeJSONObject(castedValue));
                }
                else if (value instanceof Vector)
                {
                	Vector<Object> arrayVector = (Vector<Object>) value;
                    if (arrayVector.size() > 0)
                    {
                        Object firstObj = arrayVector.elementAt(0);
                        if (firstObj instanceof String)
                        {
                            JSONArray jsonArray = new JSONArray();
                        	Vector<String> castedValue = (Vector<String>) value;
                            for(int i = 0; i < castedValue.size(); i++) {
                            	jsonArray.put(castedValue.elementAt(i));
                            }
                            jsonObject.put(key, jsonArray);
                        }
                        else if (firstObj instanceof Hashtable)
                        {
                            JSONArray jsonArray = new JSONArray();
                        	Vector<Hashtable<String, Object>> castedValue = (Vector<Hashtable<String, Object>>) value;
                            for(int i = 0; i < castedValue.size(); i++) {
                            	jsonArray.put(writeJSONObject(castedValue.elementAt(i)));
                            }
                            jsonObject.put(key, jsonArray);
                        }
                    }
                    else
                    {
                        // Map the empty array to an empty JSONArray
                        jsonObject.put(key, new JSONArray());
                    }
                }
                else
                {
                    // Other values go in as they are; JSONObject.put throws for a NaN or infinite
                    // number, which ends the loop through the catch.
                    jsonObject.put(key, value);
                }
            }
        }
        catch(Exception e)
        {
            bfgLog.debug(TAG, "writeJSONObject: failed to convert Hashtable to JSONObject", e);
        }

        return jsonObject;
    }
    
    /**
     * Produces compact JSON text that readFromJSON turns back into the same shape for scalar,
     * string-array, table and table-array values.
     */
    public static String writeToJSON(Hashtable<String, Object> dict)
    {
        JSONObject jsonObject = writeJSONObject(dict);

        return jsonObject.toString();
    }

    
}
