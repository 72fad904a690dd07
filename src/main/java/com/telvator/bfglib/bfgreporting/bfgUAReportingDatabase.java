package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class implements an embedded database that is used to store a list of reporting rules. 
 * The database also stores the user's first launch date.
 */
public class bfgUAReportingDatabase extends SQLiteOpenHelper 
{
	/**
	 * Tag is the simple class name, so log lines read "bfgUAReportingDatabase".
	 */
	private static final String TAG = bfgUAReportingDatabase.class.getSimpleName();
	/**
	 * 86,400,000 ms. Used to turn millisecond timestamps into whole days by integer division.
	 */
	private static final long MS_PER_DAY = (1000*60*60*24);
	private static final int DATABASE_VERSION = 1;
	
	public static final String DATABASE_NAME = "UAReporting.sqlite";
	private static final String PROPERTY_KEY_VERSION = "Version";

	private Context  mContext;
	
	private SQLiteDatabase mDatabase;
	/**
	 * Counts nested openDatabase calls. Every openDatabase must be matched by exactly one
	 * closeDatabase. Otherwise the handle either stays open or is closed under an outer caller.
	 */
	private int mOpenCount = 0;
	
	private long mFirstLaunchDtm = 0;
	private int mPeriodDay = 0;
	private int mCalendarDay = 0;

	/**
	 * Creates a new database helper object.
	 * @param context Context for the database.
	 */
	public bfgUAReportingDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * Closes the database if no other references remain.
	 */
	private void closeDatabase()
	{
		--mOpenCount;
		// Only the call that brings the count back to zero closes the handle. A method nested
		// inside another's open/close pair therefore leaves the outer caller's database open.
		if (mOpenCount == 0 && mDatabase != null)
		{
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	/**
	 * Computes the number of whole days since epoch after adjusting the timestamp for the current timezone.
	 * @param timestamp Timestamp to convert.
	 * @return The number of days since the epoch, adjusted for the timezone offset.
	 */
	private long daysSinceEpoch(long timestamp)
	{
		// Because we want to adjust for timezones, we must use the current time zone offset to
		// ensure that both the cached first launch datetime and the currentTimestamp use the
		// same epoch and timezone. If we get the fist launch datetime with a positive timezone 
		// offset and the current time with a negative offset, the numDays between timestamps 
		// would not be correct. We need to adjust for the timezone because we want a whole 
		// number of days to represent the interval and we don't want that number to be skewed 
		// by a day fraction stemming from a timezone difference.
		TimeZone tz = TimeZone.getDefault();
		// Shifts the UTC instant into local wall-clock time, DST included. Example: 169,200,000 ms
		// is 23:00 UTC on day 1. With a +2 h offset it becomes 176,400,000 ms, which is day 2.
		timestamp += tz.getOffset(timestamp);
		// Integer division drops the fraction of the current day.
		long totalDays = timestamp / MS_PER_DAY;
		return totalDays;
	}

	/**
	 * Inserst new DaySession and PeriodSession records using the current PeriodDay and CalendarDay values.
	 */
	private void insertNewSessionDay()
	{
		// These run before openDatabase because they can call getFirstLaunchDtm. That method must
		// not run inside the transaction opened below.
		int periodDay = getPeriodDay();
		int calendarDay = getCalendarDay();
		if (periodDay > 0 && calendarDay > 0)
		{
			try 
			{
				openDatabase();
				mDatabase.beginTransaction();
				// Insert or ignore keeps an existing row, with its StartDtm and SessionCnt, when
				// this day was already recorded. New rows start with a null StartDtm and a count
				// of 0.
				String query = String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 0)", periodDay);
				mDatabase.execSQL(query);

				query = String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 0)", calendarDay);
				mDatabase.execSQL(query);
				mDatabase.setTransactionSuccessful();
			}
			catch (Exception e)
			{
		     	bfgLog.e(TAG, "Exception in insertNewSessionDay", e);
			}
			finally
			{
				if (mDatabase != null)
					mDatabase.endTransaction();
				closeDatabase();
			}
		}
		else
		{
			bfgLog.debug(TAG, String.format(Locale.US, "New session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodDay, calendarDay));
		}
	}

	/**
	 * Opens the database.
	 * @return True upon success. False upon failure.
	 */
	private boolean openDatabase()
	{
		boolean operationStatus = true;
		
		// The count goes up even when opening fails, so the caller's closeDatabase still balances
		// it.
		mOpenCount++;
		// Only the first opener gets the handle; nested calls reuse mDatabase.
		if (mOpenCount == 1)
		{
			try
			{
				mDatabase = getWritableDatabase();
			}
			catch (SQLiteException e)
			{
				bfgLog.e(TAG, "Unable to open database", e);
				operationStatus = false;
			}
		}
		
		return operationStatus;
	}
	
	/**
	 * Executes a SQL query against the private database instance.
	 * @param query SQL query that should return a single record.
	 * @return Returns a string->string map of field names and values. If the query returned no 
	 *         records, this method returns null. 
	 */
	public HashMap<String, String> executeQuery(String query)
	{
		Cursor cursor = null;
		
		HashMap<String, String> queryResults = null;
		try
		{
			openDatabase();
			// Only the first row is read; any further rows are ignored.
			cursor = mDatabase.rawQuery(query, null);
			if (cursor.moveToFirst())
			{
				queryResults = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++)
					queryResults.put(cursor.getColumnName(i), cursor.getString(i));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			bfgLog.e(TAG, String.format(Locale.US, "Exception while executing rule query '%s'", query), e);
		}
		// Outside the try so that it runs after success and after a caught exception alike,
		// balancing openDatabase.
		closeDatabase();
		
		return queryResults;
	}
	
	/**
	 * Returns the current CalendarDay or the cached value if it was looked up previously.
	 * @return Returns a one-based value indicating the players current CalendarDay.
	 */
	public int getCalendarDay()
	{
		// Zero means not computed yet. The value is then cached for the life of this object, so a
		// session running past local midnight keeps the earlier day.
		if (mCalendarDay == 0)
		{
			long currentDays = daysSinceEpoch(bfgTimeManager.adjustedNowMs());
			long firstLaunchDays = daysSinceEpoch(getFirstLaunchDtm());
			// Day of first launch is 1. Example: first launch on local day 19,000 and now local
			// day 19,002 gives CalendarDay 3.
			mCalendarDay = (int)(currentDays - firstLaunchDays) + 1;
			
			bfgLog.debug(TAG, "New CalendarDay: " + mCalendarDay);
		}
		
		return mCalendarDay;
	}

	/**
	 * Returns the first launch date and time from the database or from bfgTimeManager if the first
	 * launch data hasn't been seen before.
	 * @return Timestamp representing the first launch date and time.
	 */
	public long getFirstLaunchDtm()
	{
		// Zero means not loaded yet; after the first lookup the cached value is returned.
		if (mFirstLaunchDtm == 0)
		{
			if (mDatabase != null && mDatabase.inTransaction())
				bfgLog.e(TAG, "Attempt to get FirstLaunchDtm from database while already within a transaction");

			try
			{
				openDatabase();
				
				// The PeriodNum 1 row holds the first launch timestamp.
				Cursor cursor = mDatabase.rawQuery("select StartDtm from PeriodSession where PeriodNum = 1", null);
				if (cursor.moveToFirst())
				{
					mFirstLaunchDtm = cursor.getLong(0);
				}
				else
				{
					try
					{
						// With no day 1 row, this launch becomes the first launch, and day 1 rows
						// of both tables are written with it.
						mFirstLaunchDtm = bfgTimeManager.adjustedNowMs();
	
						String query = String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", mFirstLaunchDtm);
						mDatabase.execSQL(query);
	
						query = String.format(Locale.US, "insert into DaySession values (1, %d, 0)", mFirstLaunchDtm);
						mDatabase.execSQL(query);
					}
					catch (Exception e)
					{
				     	bfgLog.e(TAG, "Exception in getFirstLaunchDtm", e);
					}
				}
				cursor.close();
			}
			catch (Exception e)
			{
		     	bfgLog.e(TAG, "Exception in getFirstLaunchDtm", e);
		     	// When the database cannot be read, the time manager's value is used instead. It
		     	// is cached like a stored value, so later calls do not retry the database.
		     	mFirstLaunchDtm = bfgTimeManager.sharedInstance().getFirstLaunchDateTime();
			}
			finally
			{
				closeDatabase();
			}
		}
		
		return mFirstLaunchDtm;
	}
	
	/**
	 * Returns the current PeriodDay or the cached value if it was queried previously.
	 * @return Returns a one-based value indicating the players current PeriodDay.
	 */
	public int getPeriodDay()
	{
		if (mPeriodDay == 0)
		{
			// Counts elapsed 24-hour periods since first launch, with no timezone shift, unlike
			// CalendarDay. Example: first launch at 22:00 and now 02:00 the next day gives
			// PeriodDay 1 but CalendarDay 2.
			mPeriodDay = (int)((bfgTimeManager.adjustedNowMs() - getFirstLaunchDtm()) / MS_PER_DAY) + 1;
			bfgLog.debug(TAG, "New PeriodDay: " + mPeriodDay);
		}
		return mPeriodDay;
	}
	
	/**
	 * Returns a bfgUAReportingRules object populated with the rules stored in the database.
	 * @return Returns a bfgUAReportingRules object with rules populated as pulled from the database.
	 */
	public bfgUAReportingRules getRules()
	{
		bfgUAReportingRules rules = new bfgUAReportingRules();
		
		//--- Pull the rules version
		try
		{
			openDatabase();
			// A missing Version row yields version 0, which the rule engine treats as "nothing
			// stored yet".
			String query = String.format(Locale.US, "select IntValue from PropertyBag where Key = '%s'", PROPERTY_KEY_VERSION);
			Cursor cursor = mDatabase.rawQuery(query, null);
			if (cursor.moveToFirst())
			{
				rules.setVersion(cursor.getInt(0));
			}
			else
			{
				rules.setVersion(0);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			bfgLog.e(TAG, "Exception while attempting to get rules", e);
			// The database opened above normally stays open through the second block, whose
			// finally closes it. This early return has to close it itself.
			closeDatabase();
			return rules;
		}
		
		// Pull the rules list
		try
		{
			// Rows come back in RuleID order.
			Cursor cursor = mDatabase.rawQuery("select RuleID, IsEnabled, RepeatCnt, LastReportedDay from Rule order by RuleID", null);
			
			ArrayList<bfgUAReportingRule> ruleList = rules.getRules();
			while (cursor.moveToNext())
			{
				bfgUAReportingRule rule = new bfgUAReportingRule();
				
				rule.setRuleId(cursor.getInt(0));
				// IsEnabled is stored as 0 or 1.
				rule.setEnabled(cursor.getInt(1) != 0);
				rule.setRepeatCnt(cursor.getInt(2));
				rule.setLastReportedDay(cursor.getLong(3));
				
				ruleList.add(rule);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			bfgLog.e(TAG, "Exception while attempting to load rules from database", e);
		}
		finally
		{
			closeDatabase();
		}
		
		return rules;
	}
	
	/**
	 * Increments the session count for the current PeriodDay and CalendatDay.
	 */
	public void incrementSessionCount()
	{
		// Makes sure rows exist for today's period and day first. An update on a missing row
		// changes nothing.
		insertNewSessionDay();
		int periodDay = getPeriodDay();
		int calendarDay = getCalendarDay();
		if (periodDay > 0 && calendarDay > 0)
		{
			try 
			{
				openDatabase();
				mDatabase.beginTransaction();
	
				String query = String.format(Locale.US, "update PeriodSession set SessionCnt = SessionCnt + 1 where PeriodNum = %d", periodDay);
				mDatabase.execSQL(query);

				query = String.format(Locale.US, "update DaySession set SessionCnt = SessionCnt + 1 where DayNum = %d", calendarDay);
				mDatabase.execSQL(query);
	
				mDatabase.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				bfgLog.e(TAG, "Exception in incrementSessionCount", e);
			}
			finally
			{
				if (mDatabase != null)
					mDatabase.endTransaction();
				closeDatabase();
			}
		}
		else
		{
			bfgLog.debug(TAG, String.format(Locale.US, "Session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodDay, calendarDay));
		}
	}

	/**
	 * This method is used by the TUNE reporting migration code to force the creation of certain 
	 * days to simulate prior sessions.
	 * @param period The period and day to create.
	 */
	public void insertSpecificSessionDay(int period)
	{
		try 
		{
			openDatabase();
			mDatabase.beginTransaction();
			// Unlike insertNewSessionDay, new rows start with SessionCnt 1 so the day counts as
			// having had a session. Existing rows are kept.
			String query = String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 1)", period);
			mDatabase.execSQL(query);

			// The same number is used as both PeriodNum and DayNum.
			query = String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 1)", period);
			mDatabase.execSQL(query);
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			bfgLog.e(TAG, "Exception in insertSpecificSessionDay", e);
		}
		finally
		{
			if (mDatabase != null)
				mDatabase.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Creates the database in its initial state.
	 * @param db SQLiteDatabase instance for the current database object.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		bfgLog.debug(TAG, "Creating new database");
		// IF NOT EXISTS lets this run against a file that already has some of the tables.
		db.execSQL(
			  "CREATE TABLE IF NOT EXISTS Rule ("
			+ "RuleID integer PRIMARY KEY NOT NULL,"
			+ "IsEnabled integer NOT NULL,"
			+ "RepeatCnt integer NOT NULL,"
			+ "LastReportedDay integer NOT NULL"
			+ ")");
		db.execSQL(
			  "CREATE TABLE IF NOT EXISTS DaySession ("
			+ "DayNum integer PRIMARY KEY NOT NULL,"
			+ "StartDtm integer,"
			+ "SessionCnt integer"
			+ ")");
		db.execSQL(
			  "CREATE TABLE IF NOT EXISTS PeriodSession ("
			+ "PeriodNum integer PRIMARY KEY NOT NULL,"
			+ "StartDtm integer,"
			+ "SessionCnt integer NOT NULL"
			+ ")");
		db.execSQL(
				  "CREATE TABLE IF NOT EXISTS PropertyBag ("
				+ "Key varchar(128) PRIMARY KEY NOT NULL,"
				+ "IntValue integer,"
				+ "StrValue nvarchar(2048)"
				+ ")");
	}

	/**
	 * This method is called by the database engine to handle database upgrades. Upgrades are not
	 * supported yet, so it only logs an error if a version other than 1 is requested.
	 * @param db SQLiteDatabase instance referencing this database.
	 * @param oldVersion The previous database version.
	 * @param newVersion The new database version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only logs; the schema is left as it is.
		if (newVersion != 1)
			bfgLog.e(TAG, "Attempt to upgrade database without implementing onUpgrade support.");
	}

	/**
	 * Replaces the cached FirstLaunchDtm value with a new value, resets the stored session history to Day 1 and
	 * clears the cached PeriodDay and CalendarDay so they are computed again from the new value.
	 * This is used to set the FirstLaunchDtm to a pervious timestamp when porting legacy reporting data. 
	 * @param firstLaunchDtm The date/time value to set as the first launch date and time.
	 */
	public void setFirstLaunchDtm(long firstLaunchDtm)
	{
		mFirstLaunchDtm = firstLaunchDtm;
		mPeriodDay = 0;
		mCalendarDay = 0;
		openDatabase();
		
		try
		{
			mDatabase.beginTransaction();
			// All session history is replaced by a single day 1 row in each table.
			mDatabase.execSQL("delete from PeriodSession");
			mDatabase.execSQL("delete from DaySession");

			String query = String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", firstLaunchDtm);
			mDatabase.execSQL(query);

			query = String.format(Locale.US, "insert into DaySession values (1, %d, 0)", firstLaunchDtm);
			mDatabase.execSQL(query);
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
	     	bfgLog.e(TAG, "Exception in setFirstLaunchDtm", e);
		}
		finally
		{
			if (mDatabase != null)
				mDatabase.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Sets the version number for the current rules list in the database. This value is compared against the 
	 * version number on each rules list relaese to decide if additional processing should be done to add or 
	 * to adjust values in the database.
	 * @param version The new rules list version number for the database to store.
	 */
	public void setRulesVersion(int version)
	{
		try
		{
			openDatabase();
			// Insert or replace keeps exactly one Version row, since Key is the primary key.
			// StrValue is left null in the new row.
			String query = String.format(Locale.US, "insert or replace into PropertyBag (Key, IntValue) values ('%s', %d)", PROPERTY_KEY_VERSION, version);
			mDatabase.execSQL(query);
		}
		catch (Exception e)
		{
			bfgLog.e(TAG, "Exception while attempting to update rules version", e);
		}
		finally
		{
			closeDatabase();
		}
}
	
	/**
	 * Saves the state of a rule to the database.
	 * @param rule bfgUAReportingRule object containing the rule data to save.
	 */
	public void updateRule(bfgUAReportingRule rule)
	{
		try
		{
			openDatabase();
			mDatabase.beginTransaction();
			
			// Together with the insert below this forms an upsert. The update changes an existing
			// row, and the insert adds the row only when no row had this RuleID. Both run in one
			// transaction.
			String query = String.format(Locale.US,
				"update or ignore Rule set IsEnabled = %d, RepeatCnt = %d, LastReportedDay = %d where RuleID = %d",
				rule.isEnabled() ? 1 : 0, rule.getRepeatCnt(), rule.getLastReportedDay(), rule.getRuleId());
			mDatabase.execSQL(query);
			
			query = String.format(Locale.US,
				"insert or ignore into Rule (RuleID, IsEnabled, RepeatCnt, LastReportedDay) values (%d, %d, %d, %d)",
				rule.getRuleId(), (rule.isEnabled() ? 1 : 0), rule.getRepeatCnt(), rule.getLastReportedDay());
			mDatabase.execSQL(query);

			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			bfgLog.e(TAG, "Exception in updateRule", e);
		}
		finally
		{
			if (mDatabase != null)
				mDatabase.endTransaction();
			closeDatabase();
		}
	}
}
