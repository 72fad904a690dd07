package com.telvator.bfglib.bfgreporting;

/**
 * This class represents an individual Tune reporting rule.
 */
public class bfgUAReportingRule
{
	// These fields represent values that are persisted between to/from JSON and must follow the UAReporting rules format.
	protected String  description;
	/**
	 * SQL run by the rule engine. It may contain [[CalendarDay]] and [[PeriodDay]], and the rule
	 * fires only when the query returns a row.
	 */
	protected String  query;
	/**
	 * Zero means no limit. Otherwise the rule is disabled once repeatCnt reaches this value.
	 */
	protected int     repeatMax;
	protected int     ruleId;
	/**
	 * A single event name, or a "|"-separated list that must have an odd number of parts, at least
	 * 3. May hold [[column]] placeholders filled from the query row.
	 */
	protected String  tuneEvent;
	/**
	 * Zero means the rule never expires.
	 */
	protected int     expiresAfterHours;
	/**
	 * Any nonzero value counts as true.
	 */
	protected int     onceDaily;
	
	// These fields represent values that are persisted between to/from SQLite.
	protected boolean isEnabled;
	protected int     repeatCnt;
	/**
	 * CalendarDay of the last report. For onceDaily rules the rule is skipped until a later day.
	 */
	protected long    lastReportedDay;

	/**
	 * @return Description field as read from the rules file.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @return ExpiresAfterHours field as read from the rules file.
	 */
	public int getExpiresAfterHours()
	{
		return expiresAfterHours;
	}

	/**
	 * @return LastReportedDay field as read from the database.
	 */
	public long getLastReportedDay()
	{
		return lastReportedDay;
	}

	/**
	 * @return OnceDaily field as read from the rules file.
	 */
	public boolean getOnceDaily()
	{
		return onceDaily != 0;
	}

	/**
	 * @return Query field as read from the rules file.
	 */
	public String getQuery()
	{
		return query;
	}

	/**
	 * @return RepeatCnt field as read from the database.
	 */
	public int getRepeatCnt()
	{
		return repeatCnt;
	}

	/**
	 * @return RepeatMax field as read from the rules file.
	 */
	public int getRepeatMax()
	{
		return repeatMax;
	}

	/**
	 * @return RuleID field as read from the rules file.
	 */
	public int getRuleId()
	{
		return ruleId;
	}

	/**
	 * @return TuneEvent field as read from the rules file.
	 */
	public String getTuneEvent()
	{
		return tuneEvent;
	}

	/**
	 * @return IsEnabled field as read from the database.
	 */
	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * @param description New value for the Description field.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @param isEnabled New value for the IsEnabled field.
	 */
	public void setEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
	}

	/**
	 * @param lastReportedDay New value for the LastReportedDay field.
	 */
	public void setLastReportedDay(long lastReportedDay)
	{
		this.lastReportedDay = lastReportedDay;
	}

	/**
	 * @param query New value for the Query field.
	 */
	public void setQuery(String query)
	{
		this.query = query;
	}

	/**
	 * @param repeatCnt New value for the RepeatCnt field.
	 */
	public void setRepeatCnt(int repeatCnt)
	{
		this.repeatCnt = repeatCnt;
	}

	/**
	 * @param ruleId New value for the RuleID field.
	 */
	public void setRuleId(int ruleId)
	{
		this.ruleId = ruleId;
	}
}
