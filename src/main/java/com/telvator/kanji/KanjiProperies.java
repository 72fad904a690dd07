/*
 * Reads "game.properties" from the app assets once into a shared instance and exposes its store
 * type, Google public key, obb file sizes and versions, and raw properties through static getters.
 * initializeWithAssets must run first; before it, or after destroy, the getters return unknown,
 * empty strings or zero instead of failing.
 */
package com.telvator.kanji;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class KanjiProperies {
	static final private String TAG = "MARIAGLORUM";

	/**
	 * Property values must match these names exactly, since valueOf is case-sensitive.
	 */
	public enum appStoreType {
		unknown,
		google,
		amazon
	};

	private appStoreType appStore = appStoreType.unknown;
	private String googlePublicKey;
	private long mainObbFileSize;
	private long patchObbFileSize;
	private int mainObbFileVersion;
	private int patchObbFileVersion;

	private Properties properties;

	private static KanjiProperies z_sharedInstance;

	public static void destroy() {
		if(z_sharedInstance != null) {
			z_sharedInstance.shutdown();
		}

		z_sharedInstance = null;
	}

	public static appStoreType getAppStore() {
		KanjiProperies p = sharedInstance();

		if (p == null)
			return appStoreType.unknown;

		return p.appStore;
	}

	public static String getGooglePublicKey(){
		KanjiProperies p = sharedInstance();
		return (p == null) ? "" : p.googlePublicKey;
	}

	/**
	 * A missing key gives 0, but a present non-numeric value throws NumberFormatException to the
	 * caller.
	 */
	public static int getIntProperty(String key){
		KanjiProperies p = sharedInstance();
		if (p != null && p.properties != null && p.properties.containsKey(key)){
			String val = p.properties.getProperty(key);
			return Integer.parseInt(val);
		}
		return 0;
	}

	public static long getMainObbFileSize() {
		KanjiProperies p = sharedInstance();
		return (p == null) ? 0 : p.mainObbFileSize;
	}

	public static int getMainObbFileVersion() {
		KanjiProperies p = sharedInstance();
		return (p == null) ? 0 : p.mainObbFileVersion;
	}

	public static long getPatchObbFileSize() {
		KanjiProperies p = sharedInstance();
		return (p == null) ? 0 : p.patchObbFileSize;
	}

	public static int getPatchObbFileVersion() {
		KanjiProperies p = sharedInstance();
		return (p == null) ? 0 : p.patchObbFileVersion;
	}

	public static String getStringProperty(String key){
		KanjiProperies p = sharedInstance();
		// A missing key and a missing instance both yield "", so callers cannot tell them apart.
		return (p == null || p.properties == null) ? "" : p.properties.getProperty(key, "");
	}

	/**
	 * Only the first call loads; later calls are ignored until destroy clears the instance.
	 */
	public static void initializeWithAssets(AssetManager a) {
		if(z_sharedInstance == null) {
			z_sharedInstance = new KanjiProperies();
			z_sharedInstance.setup(a);
		}
	}

	private void setup(AssetManager a) {
		// Any failure, including a missing asset, is only logged; fields set before the failure
		// keep their values and the rest stay at their defaults.
		try {
			InputStream propertiesFile = a.open("game.properties");
			properties = new Properties();

			try {
				properties.load(propertiesFile);
			} finally {
				// Closing in finally releases the asset stream even when load throws.
				propertiesFile.close();
			}

			if (properties.containsKey("appstore.type")) {
				String type = properties.getProperty("appstore.type");
				// An unrecognized value such as "Google" falls back to unknown instead of aborting
				// setup.
				appStore = appStoreType.unknown;
				try {
					appStore = appStoreType.valueOf(type);
				}
				catch (Exception e) {
					Log.v(TAG, "Unable to parse appstore.type: " + e.getMessage(), e);
					appStore = appStoreType.unknown;
				}
				Log.v(TAG, "appstore.type=[" + type + "] [" + appStore.toString() + "]");
			}
			
			googlePublicKey  = properties.getProperty("google.public-key", "");
			
			// These keys are optional and absent ones leave the value at 0; a malformed number
			// throws and skips every later key.
			if (properties.containsKey("google.obb.main.size")) {
				mainObbFileSize = Long.parseLong(properties.getProperty("google.obb.main.size"));
			}
			
			if (properties.containsKey("google.obb.patch.size")) {
				patchObbFileSize = Long.parseLong(properties.getProperty("google.obb.patch.size"));
			}
			
			if (properties.containsKey("google.obb.main.version")){
				mainObbFileVersion = Integer.parseInt(properties.getProperty("google.obb.main.version"));
			}
			
			if (properties.containsKey("google.obb.patch.version")){
				patchObbFileVersion = Integer.parseInt(properties.getProperty("google.obb.patch.version"));
			}
			
			Log.v(TAG, String.format("Successfully loaded game.properties. appStore: %s, mainObbFileSize: %d, mainObbFileVersion: %d", appStore.toString(), mainObbFileSize, mainObbFileVersion));

		}
		catch (Exception e) {
			Log.v(TAG, "Failed to open game.properties: " + e.getMessage(), e);
		}
	}

	public static KanjiProperies sharedInstance() {
		return z_sharedInstance;
	}

	/**
	 * destroy calls this before dropping the instance; it does nothing.
	 */
	private void shutdown() {
	}

	/**
	 * Returns the loaded object itself, or null if opening the asset failed.
	 */
	public Properties getProperties(){
		return properties;
	}

}
