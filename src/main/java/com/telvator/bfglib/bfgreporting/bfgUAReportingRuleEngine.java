package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This class is used to create and execute rules relating to Tune/HasOffers reporting.
 * It includes a variety of support methods that aide in parsing, processing, or 
 * sending rules data.
 */
public class bfgUAReportingRuleEngine 
{
	private static final String TAG = bfgUAReportingRuleEngine.class.getSimpleName();
	/**
	 * 3,600,000 ms.
	 */
	private static final long   MS_PER_HOUR = (1000 * 60 * 60);
	private static final String RULES_LIST_ASSET = "UAReportingRules.json";
	private static final String HISTORY_KEY = "hist";
	
	private bfgUAReportingDatabase mDatabase;
	private Context                mContext;
	private bfgUAReportingRules    mRules;

	/**
	 * Constructor
	 * @param context Current context.
	 * @param database UAReportingDatabase object to store rules to and read rules from.
	 */
	public bfgUAReportingRuleEngine(Context context, bfgUAReportingDatabase database)
	{
		mContext = context;
		mDatabase = database;
	}

	/**
	 * Compares two rule lists and pushes any rules from newRules that are not listed in storedRules
	 * into the database.
	 * @param newRules bfgUAReportingRules object containing the new rules.
	 * @param storedRules bfgUAReportingRules object containing the current rules in the database.
	 */
	private void addNewRulesToDatabase(bfgUAReportingRules newRules, bfgUAReportingRules storedRules)
	{
		ArrayList<bfgUAReportingRule> newRuleList = newRules.getRules();
		ArrayList<bfgUAReportingRule> storedRuleList = storedRules.getRules();
		
		for (bfgUAReportingRule newRule : newRuleList)
		{
			boolean ruleFound = false;
			for (bfgUAReportingRule storedRule : storedRuleList)
			{
				// Rules are matched by ruleId only.
				if (newRule.getRuleId() == storedRule.getRuleId())
				{
					ruleFound = true;
					break;
				}
			}
			
			if (!ruleFound)
			{
				// Only rules absent from the database are written, so stored counts and flags of
				// existing rules are not overwritten here.
				mDatabase.updateRule(newRule);
			}
		}
	}
	
	/**
	 * This method compares stored rules with the new rules list. If the stored rule is not found in the new rules list,
	 * the stored rule is disabled.
	 * @param newRules bfgUAReportingRules object containing the newly parsed rules.
	 * @param storedRules bfgUAReportingRules object containing the rules in the database.
	 */
	private void disableObsoleteRules(bfgUAReportingRules newRules, bfgUAReportingRules storedRules)
	{
		ArrayList<bfgUAReportingRule> newRuleList = newRules.getRules();
		ArrayList<bfgUAReportingRule> storedRuleList = storedRules.getRules();
		
		for (bfgUAReportingRule storedRule : storedRuleList)
		{
			boolean ruleFound = false;
			for (bfgUAReportingRule newRule : newRuleList)
			{
				if (newRule.getRuleId() == storedRule.getRuleId())
				{
					ruleFound = true;
					break;
				}
			}
			
			if (!ruleFound)
			{
				// Obsolete rules stay in the table, disabled, instead of being deleted.
				storedRule.setEnabled(false);
				mDatabase.updateRule(storedRule);
			}
		}
	}
	
	/**
	 * Searches the rules list for a given Tune event and returns the bfgUAReportingRule object that
	 * contains it.
	 * @param rules bfgUAReportingRules object containing a list of rules to search.
	 * @param eventName The name of the Tune event to find.
	 * @return bfgUAReportingRules object containing a rule that matches the requested name or null if 
	 *         a match was not found.
	 */
	private bfgUAReportingRule findRuleByTuneEvent(bfgUAReportingRules rules, String eventName)
	{
		for (bfgUAReportingRule rule : rules.getRules())
		{
			// Case-insensitive match. Every rule in the list needs a non-null tune event here.
			if (rule.getTuneEvent().equalsIgnoreCase(eventName))
				return rule;
		}
		
		return null;
	}

	/**
	 * Loads the JSON rules file into memory.
	 * @param assetName Name of the asset to load.
	 * @return String  containing the entire rules file or null if the file could not be loaded.
	 */
	private String getAssetString(String assetName)
	{
		String strFileContents = null;

		try
		{
			InputStream inputStream = mContext.getAssets().open(assetName);
			try
			{
				strFileContents = bfgFileUtils.readStreamToString(inputStream);
			}
			finally
			{
				inputStream.close();
			}
		}
		catch (IOException e)
		{
			bfgLog.d(TAG, String.format("Unable to load asset: '%s'", assetName), e);
		}

		return strFileContents;
	} 	

	/**
	 * Imports the legacy TUNE history data into the new database. First, it sets the first launch date time
	 * using the value from bfgTimeManager then it sets or clears reporting flags in the database as needed.
	 * @param rules bfgUAReportingRules object containing the current rules list.
	 */
	private void migrateHistoryReporting(bfgUAReportingRules rules)
	{
		// Resets session history to a single day 1 at the time manager's first launch, before
		// legacy days are added.
		mDatabase.setFirstLaunchDtm(bfgTimeManager.sharedInstance().getFirstLaunchDateTime()); 
		
		Hashtable<?,?> history = (Hashtable<?,?>)bfgSettings.get(HISTORY_KEY);
		
		if (history != null)
		{
			if (history.containsKey("D1"))
			{
				// A legacy "D1" entry creates day 2 with one session. It also disables the "D1"
				// rule so that rule is not reported again.
				mDatabase.insertSpecificSessionDay(2);
				bfgUAReportingRule rule = findRuleByTuneEvent(rules, "D1");
				if (rule != null)
				{
					rule.setEnabled(false);
					mDatabase.updateRule(rule);
				}
			}
			
			if (history.containsKey("D3"))
			{
				// Same for "D3", which creates day 4.
				mDatabase.insertSpecificSessionDay(4);
				bfgUAReportingRule rule = findRuleByTuneEvent(rules, "D3");
				if (rule != null)
				{
					rule.setEnabled(false);
					mDatabase.updateRule(rule);
				}
			}
		}
	}

	/**
	 * Hook for internal QA testing. It currently returns the rules unchanged.
	 * @param rules bfgUAReportingRules object containing the current rules.
	 * @return The current bfgUAReportingRules object.
	 */
	private bfgUAReportingRules prepareForQATesting(bfgUAReportingRules rules)
	{
		return rules;
	}
	
	/**
	 * Removes any inline SQL comments from the query string.
	 * @param query SQL statement to parse.
	 * @return String with the SQL comment removed.
	 */
	private String removeSqlComment(String query)
	{
		// Everything from the first "--" onward is dropped, even a "--" inside a quoted string.
		int commentIdx = query.indexOf("--");
		return (commentIdx < 0)
			? query.trim()
			: query.substring(0, commentIdx).trim();
	}
	
	/**
	 * Replaces data enclosed in [[ ]] with values from a string->string map.
	 * @param data String containing one or more place holders.
	 * @param replacements String->String map of value replacements needed used against data.
	 * @return String with placeholders replaced thoughout the string.
	 */
	private String replacePlaceholderValues(String data, HashMap<String, String> replacements)
	{
		// Placeholders whose keys are not in the map are left in the text unchanged.
		if (replacements != null && data.contains("[["))			
		{
			String workingString = data;
			for (String key : replacements.keySet())
			{
				// Example: key "Level" is looked for as "[[Level]]".
				String placeholder = String.format("[[%s]]", key);
				if (workingString.contains(placeholder))
					workingString = workingString.replace(placeholder, replacements.get(key));
			}
			
			data = workingString;
		}
		
		return data;
	}
	
	/**
	 * Replaces query placeholders ie [[CalendarDay]] and [[PeriodDay]].
	 * @param query The current SQL query.
	 * @return SQL query with placeholder values substituted.
	 */
	private String replaceQueryPlaceholders(String query)
	{
		HashMap<String, String> replacements = new HashMap<String, String>();
		replacements.put("CalendarDay", String.valueOf(mDatabase.getCalendarDay()));
		replacements.put("PeriodDay", String.valueOf(mDatabase.getPeriodDay()));
		return replacePlaceholderValues(query, replacements);
	}
	
	/**
	 * Sends a Tune event for the specified event and associated. data.
	 * @param event The name of the event to send.
	 * @param replacements Data to substitute in the event definition.
	 */
	private void sendTuneMessage(String event, HashMap<String, String> replacements)
	{
		String resolvedEvent = replacePlaceholderValues(event, replacements);
		bfgLog.debug(TAG, String.format("Sending TUNE event '%s'", resolvedEvent));
		
		if (tuneIsReady())
		{
			if (!resolvedEvent.contains("|"))
			{
				bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(resolvedEvent);
			}
			else
			{
				String[] components = bfgTextUtils.split(resolvedEvent, "|");
				// Accepts 3, 5, 7… parts. One part goes through the branch above; 2 or 4 parts are
				// logged and dropped.
				if (components.length < 3 || (components.length % 2) != 1)
					bfgLog.e(TAG, String.format("Ignoring invalid Tune event definition: '%s'", resolvedEvent));
				else
					bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(components);
			}
		}
		else
		{
			bfgLog.e(TAG, String.format(Locale.US, "Unable to send '%s' event with Tune/HasOffers", event));
		}
	}
	
	/**
	 * This method checks for the notification center and waits up to 60 seconds for Tune/HasOffers to become available.
	 * @return Returns true if Tune is available and Tune calls can be made. False if the notification center is missing,
	 *         the wait is interrupted or it times out.
	 */
	private boolean tuneIsReady()
	{
		boolean tuneIsReady = true;
		
		if (NSNotificationCenter.defaultCenter() != null)
		{
			// Blocks the calling thread for up to 60 s (600 × 100 ms), so this should not be
			// called on the UI thread.
			int retries = 600; // retry up to 60 seconds @ 100 ms per retry
			while (!bfgHasOffers.sharedInstance().tuneIsAvailable() && retries > 0)
			{
				try
				{
					bfgLog.debug(TAG, String.format(Locale.US, "Waiting for Tune to finish setup. %d retries remaining", retries));
					Thread.sleep(100);
					retries--;
				}
				catch (InterruptedException e)
				{
					bfgLog.debug(TAG, "Interrupted while waiting for Tune/HasOffers to come online");
					return false;
				}
			}
			if (retries <= 0)
				return false;
		}
		else
			tuneIsReady = false;
			
		return tuneIsReady;
	}
	
	/**
	 * Copies the stored state (enabled flag, last reported day and repeat count) of existing rules onto the
	 * new rules list and disables rules that have reached their repeat maximum.
	 * @param newRules bfgUAReportingRules object containing the newly parsed rules.
	 * @param storedRules bfgUAReportingRules object containing the rules in the database.
	 */
	private void updateExistingRules(bfgUAReportingRules newRules, bfgUAReportingRules storedRules)
	{
		ArrayList<bfgUAReportingRule> newRuleList = newRules.getRules();
		ArrayList<bfgUAReportingRule> currentRuleList = storedRules.getRules();
		
		for (bfgUAReportingRule newRule : newRuleList)
		{
			bfgUAReportingRule currentRule = null;
			for (bfgUAReportingRule dbRule : currentRuleList)
			{
				if (newRule.getRuleId() == dbRule.getRuleId())
				{
					currentRule = dbRule;
					break;
				}
			}

			// If the rule was not found in the list of stored rules, use the newRule as is.
			if (currentRule == null)
				continue;

			// Stored progress carries over onto the freshly parsed rule, so counts survive a new
			// rules file.
			newRule.setEnabled(currentRule.isEnabled());
			newRule.setLastReportedDay(currentRule.getLastReportedDay());
			newRule.setRepeatCnt(currentRule.getRepeatCnt());
			// Also catches rules whose repeatMax in the new file is at or below the count already
			// reached.
			if (newRule.isEnabled() && newRule.getRepeatMax() != 0 && newRule.getRepeatCnt() >= newRule.getRepeatMax())
			{
				newRule.setEnabled(false);
				mDatabase.updateRule(newRule);
			}
		}
	}

	/**
	 * This is the main rules engine call from the initializer. It Loads the rules file, parses rules, and merges
	 * existing reporting information with the new rules data.
	 */
	public void defineRules()
	{
		String rules = getAssetString(RULES_LIST_ASSET);
		mRules = bfgUAReportingRules.parse(rules);
		// An empty rule list is treated as a load or parse failure, and the database is left
		// untouched.
		if (mRules.getRules().size() == 0)
		{
			bfgLog.e(TAG, "Failed to parse rules list. Verify the " + RULES_LIST_ASSET + " file");
		}
		else
		{
			bfgUAReportingRules storedRules = mDatabase.getRules();
			// Version 0 means no rules were ever stored, so legacy history is migrated before any
			// rules are added.
			if (storedRules.getVersion() == 0)
				migrateHistoryReporting(mRules);
			// Rules are added and disabled only when the file version differs from the stored one.
			// An equal version skips this step even if the rule list changed.
			if (mRules.getVersion() != storedRules.getVersion())
			{
				addNewRulesToDatabase(mRules, storedRules);
				disableObsoleteRules(mRules, storedRules);
				mDatabase.setRulesVersion(mRules.getVersion());
			}
			
			storedRules = prepareForQATesting(storedRules);
			// Must come after disableObsoleteRules. The stored rule objects it changed in memory
			// are the ones copied onto mRules, which processRules and disableExpiredRules use.
			updateExistingRules(mRules, storedRules);
		}
	}
	
	/**
	 * This method checks all rules that have ExpiresAfterHours populated and disables those that have expired.
	 */
	public void disableExpiredRules()
	{
		// The first launch timestamp is kept within the database so we get the current time, pull the first launch timestamp, and compare the two.
		long now = bfgTimeManager.sharedInstance().adjustedDate().getTime();
		long firstLaunchTimestamp = mDatabase.getFirstLaunchDtm();
		long msSinceFirstLaunch = now - firstLaunchTimestamp;
		
		for (bfgUAReportingRule rule : mRules.getRules())
		{
			// The int is widened to long before multiplying. Example: 48 hours gives 172,800,000
			// ms.
			if (rule.getExpiresAfterHours() != 0 && msSinceFirstLaunch > (rule.getExpiresAfterHours() * MS_PER_HOUR))
			{
				rule.setEnabled(false);
				mDatabase.updateRule(rule);
			}
		}
	}

	/**
	 * This method loops through each rule, runs the query against the data, then sends a Tune event if the query resulted in a match.
	 */
	public void processRules()
	{
		if (mRules != null)
		{
			// Read once for the whole pass. The value is cached in the database object anyway.
			int today = mDatabase.getCalendarDay();
			
			for (bfgUAReportingRule rule : mRules.getRules())
			{
				boolean onceDaily = rule.getOnceDaily();

				if (!rule.isEnabled())
					continue;
				// For onceDaily rules, a report on any day up to today blocks a second report.
				if (onceDaily && rule.getLastReportedDay() >= today)
					continue;

				// If the query contains dynamic day values, replace them.
				String query = rule.getQuery();
				if (query.contains("[["))
					query = replaceQueryPlaceholders(query);

				// If the query returned a match, report it to Tune.
				HashMap<String, String> results = mDatabase.executeQuery(query);
				if (results != null)
				{
					bfgLog.debug(TAG, String.format("Rule match found. Rule #%d, Tune: '%s' '%s'",
						rule.getRuleId(), rule.getTuneEvent(), results.toString()));

					sendTuneMessage(rule.getTuneEvent(), results);

					// The count and day are updated after every match, whether or not
					// sendTuneMessage could reach Tune.
					rule.setRepeatCnt(rule.getRepeatCnt() + 1);
					rule.setLastReportedDay(today);
					if (rule.getRepeatMax() != 0 && rule.getRepeatCnt() >= rule.getRepeatMax())
						rule.setEnabled(false);
					// Saved after each match so counts and flags survive a restart.
					mDatabase.updateRule(rule);
				}
			}
		}
	}
}
