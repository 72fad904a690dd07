/*
 * Runs the UA reporting rules once per session start on IntentService's background worker thread.
 * Each handled intent builds the database and rule engine fresh, defines the rules, disables
 * expired ones, counts the session and then processes the rules, so rules see a count that
 * includes this session.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgUAReporting extends IntentService {
    private static final String SERVICE_NAME = bfgUAReporting.class.getName();
    private static final String TAG = bfgUAReporting.class.getSimpleName();
    private bfgUAReportingDatabase mDatabase;
    private bfgUAReportingRuleEngine mRuleEngine;

    public bfgUAReporting() {
        super(SERVICE_NAME);
    }

    private void exportDatabase() {
    }

    public static void sessionStarted(Context context) {
        // Starting the service only queues an intent; onHandleIntent runs later, off the main
        // thread.
        context.startService(new Intent(context, bfgUAReporting.class));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        bfgLog.debug(TAG, "Starting IntentService");
        Context baseContext = getBaseContext();
        this.mDatabase = new bfgUAReportingDatabase(baseContext);
        this.mRuleEngine = new bfgUAReportingRuleEngine(baseContext, this.mDatabase);
        this.mRuleEngine.defineRules();
        this.mRuleEngine.disableExpiredRules();
        this.mDatabase.incrementSessionCount();
        this.mRuleEngine.processRules();
        exportDatabase();
    }
}
