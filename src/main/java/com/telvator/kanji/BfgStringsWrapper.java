/*
 * Loads localized string tables from JSON files and looks up text by "file/entry" keys. Each
 * loaded file becomes a table in a shared static map, keyed by the part of its file name before
 * the first dot, and each entry in it maps language codes to text. A lookup tries the user's
 * language, then a mapped language, then "en", and otherwise yields a "<string ... not found>"
 * marker. destroy and the release methods empty that map.
 */
package com.telvator.kanji;

import android.util.Log;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DecimalFormat;
import java.util.Hashtable;

public class BfgStringsWrapper {
	private static Hashtable<String, Object> stringTables = null;
	private static final String TAG = "BfgStringsWrapper";
	private static final String kStringNotFoundFormat = "<string '%s' not found>";
	private static final String VAR_PCT_OFF = "VAR_PCT_OFF";

	public BfgStringsWrapper() {
	}

	/**
	 * Clears every loaded table and drops the map, so the next load creates a fresh one.
	 */
	public static void destroy() {
		if (stringTables != null) {
			releaseStringFiles();
			stringTables = null;
		}
	}

	/**
	 * Builds the sale badge text from a template entry: 0 gives an empty string, 100 uses its own
	 * entry, values above 100 give an empty string, and any other value below 100 fills the
	 * template.
	 */
	public static String getPercentOffLocalized(int percentOff) {
		String pctText = "";
		DecimalFormat df = new DecimalFormat("#.#");

		if (percentOff == 0) {
			pctText = "";
		} else if (percentOff < 100) {
			String language = bfgUtils.userPreferredLanguage();
			String pctTemplate = BfgStringsWrapper.stringFromKey("bfgpromodashboard/sale_icon_x");
			// For Chinese the placeholder gets the remaining price in tenths: 30 off gives
			// (100-30)/10 = 7, and 25 off gives 7.5, since "#.#" keeps at most one decimal and
			// drops a zero fraction.
			if (language.toLowerCase().contains("zh")) {
				float pct = 100.0f - percentOff;
				pct /= 10;
				pctTemplate = pctTemplate.replace(VAR_PCT_OFF, df.format(pct).replace("^0", ""));
			} else {
				// Other languages show the percentage itself; replaceFirst treats the placeholder
				// as a regex and fills only its first occurrence.
				pctTemplate = pctTemplate.replaceFirst(VAR_PCT_OFF, String.valueOf(percentOff));
			}

			pctText = pctTemplate;
		} else if (percentOff == 100) {
			pctText = BfgStringsWrapper.stringFromKey("bfgpromodashboard/sale_icon_100");
		}

		return pctText;
	}

	/**
	 * Tries the bundle path first, then the raw name as a path, and returns false when neither
	 * yields data or anything throws; the file name, not the resolved path, names the table.
	 */
	public static boolean loadStringFile(String filename) {
		byte[] data = null;
		boolean success = false;
		
		try {
			String fullPath = bfgUtils.fullPathFromBundle(filename);
			if (fullPath != null)
			{
				data = bfgUtils.dataWithContentsOfFile(fullPath);
			}
			if (data == null)
			{
				data = bfgUtils.dataWithContentsOfFile(filename);
			}
			if (data == null)
			{
				success = false;
			}
			else
			{
				success = loadStringFile(filename, new	String(data, "UTF-8"));
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "loadStringFile: Exception encountered loading file from assets folder: " + filename);
			success = false;
		}
		
	    return success;             
	}

	public static boolean loadStringFile(String filename, String content) {
		// The table name is the text before the first dot, so "strings.json" is stored as
		// "strings"; a name with no dot is used whole.
		String[] components = filename.split("[.]");
		String tableName = components[0];

		Hashtable<String, Object> table = bfgSettings.readFromJSON(content, null);

		boolean success = false;
		if (table != null) {
			table = replaceConstSymbols(table);

			Hashtable<String, Object> tables;
			// The class lock ensures that racing loads create the map only once.
			synchronized (BfgStringsWrapper.class) {
				if (stringTables == null) {
					stringTables = new Hashtable<String, Object>(100);
				}
				tables = stringTables;
			}

			synchronized (tables) {
				// An already loaded table name is kept, so loading the same file again still
				// returns true but does not replace its contents.
				if (tables.get(tableName) == null) {
					tables.put(tableName, table);
				}
			}
			success = true;
		}

		return success;
	}

	/**
	 * The argument is matched against table names as stored, that is, without the extension.
	 */
	public static void releaseStringFile(String filename) {
		Hashtable<String, Object> tables = stringTables;
		if (tables == null) {
			return;
		}

		synchronized (tables) {

			if (tables.get(filename) != null) {
				tables.remove(filename);
			}
		}
	}

	public static void releaseStringFiles() {
		Hashtable<String, Object> tables = stringTables;
		if (tables != null) {

			synchronized (tables) {
				tables.clear();
			}
		}
	}

	/**
	 * Replaces the "[space]" marker with a real space in every language value; every top-level
	 * value must be an entry map of strings, or the casts throw ClassCastException.
	 */
	private static Hashtable<String, Object> replaceConstSymbols(Hashtable<String, Object> t) {
		Hashtable<String, Object> stringTable = new Hashtable<String, Object>(t);
		for (Object tsKey : stringTable.keySet()) {
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> tsValue = (Hashtable<String, Object>) stringTable.get(tsKey);
			for (String curLangKey : tsValue.keySet()) {
				String curLangVal = (String) tsValue.get(curLangKey);
				if (curLangVal.indexOf("[space]") != -1) {
					curLangVal = curLangVal.replace("[space]", " ");
					tsValue.put(curLangKey,	curLangVal);
				}
			}
		}
		return stringTable;
	}

	public static String stringFromKey(String key) {
		if (stringTables == null) {
			return String.format(kStringNotFoundFormat, key);
		}

		//try user selected language
		String language = bfgUtils.userPreferredLanguage();
		String localized = stringFromKey(key, language);
		if (localized == null) {
			localized = stringFromKey(key, "en");
		}
		if (localized == null) {
			localized = String.format(kStringNotFoundFormat, key);
		}
		return localized;
	}

	public static String stringFromKey(String key, String language) {
		Hashtable<String, Object> tables = stringTables;
		if (tables == null) {
			return String.format(kStringNotFoundFormat, key);
		}

		String localized = null;

		String[] components = key.split("[/]");
		// A key needs exactly one slash, as in "bfgpromodashboard/sale_icon_x"; other shapes
		// return null, which the one-argument overload turns into the "en" retry and then the
		// marker.
		if (components.length > 2 || components.length < 2) {
			return localized;
		}

		Hashtable<String, Object> stringFile;
		Hashtable<String, String> stringKeySet;

		stringFile = (Hashtable<String, Object>) tables.get(components[0]);
		if (stringFile == null) {
			// A missing file or entry returns the marker text, not null, so the one-argument
			// overload does not retry with "en" here.
			return String.format(kStringNotFoundFormat, key);
		}

		stringKeySet = (Hashtable<String, String>) stringFile.get(components[1]);

		if (stringKeySet == null) {
			return String.format(kStringNotFoundFormat, key);
		}

		localized = stringKeySet.get(language);
		// Only a missing language triggers the mapped-language try; if both are null the caller
		// falls back.
		if (localized == null) {
			//try to find mapped language
			String mappedLanguage = bfgUtils.lookupMappedLanguage();
			if (mappedLanguage != null) {
				localized = stringKeySet.get(mappedLanguage);
			}
		}
		return localized;
	}

}
