/*
 * Builds a rules object from JSON with Gson and resets each parsed rule's run state, so a freshly
 * parsed set starts with every rule enabled, a repeat count of 0 and a last reported day of 0.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class bfgUAReportingRules {
    private static final String TAG = bfgUAReportingRules.class.getSimpleName();

    protected int version;
    protected ArrayList<bfgUAReportingRule> rules;

    public bfgUAReportingRules() {
        rules = new ArrayList<bfgUAReportingRule>();
    }

    /**
     * Null or empty input makes Gson return null, which is replaced by an empty set, and malformed
     * JSON is logged and yields version 0 with an empty list, so on those paths callers get a
     * non-null result.
     */
    public static bfgUAReportingRules parse(String json) {
        bfgUAReportingRules rules = null;
        try {
            rules = new Gson().fromJson(json, bfgUAReportingRules.class);
            if (rules == null) {
                rules = new bfgUAReportingRules();
            }
            for (bfgUAReportingRule rule : rules.getRules()) {
                rule.setEnabled(true);
                rule.setLastReportedDay(0);
                rule.setRepeatCnt(0);
            }
        } catch (JsonSyntaxException e) {
            bfgLog.d(TAG, String.format("Invalid JSON: '%s'", json), e);
            rules = new bfgUAReportingRules();
            rules.setVersion(0);
            rules.setRules(new ArrayList<bfgUAReportingRule>());
        }
        return rules;
    }

    public ArrayList<bfgUAReportingRule> getRules() {
        return rules;
    }

    public int getVersion() {
        return version;
    }

    public void setRules(ArrayList<bfgUAReportingRule> rules) {
        this.rules = rules;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
