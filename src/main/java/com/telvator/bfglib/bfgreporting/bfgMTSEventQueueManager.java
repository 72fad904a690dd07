/*
 * Keeps a disk-backed queue of reportable events so they survive restarts and can be resent. A
 * single-thread executor runs every load, resend, add and remove task in the order it was
 * submitted. The constructor submits the first load, so later tasks see the restored list. The
 * whole list is stored as JSON under one settings key and rewritten on each add or remove. Events
 * are handed to bfgEventReporter for sending, and when the list reaches 1000 entries the oldest
 * non-KPI event is evicted first.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.RuntimeTypeAdapterFactory;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class bfgMTSEventQueueManager
{
    private static final String TAG = "bfgMTSEventQueueManager";
    private static final String EVENT_QUEUE = "eventQueue";

    private static bfgMTSEventQueueManager sInstance = null;
    /**
     * Static but created in the private constructor; sharedInstance builds only one instance, so
     * only one executor exists.
     */
    private static ExecutorService sEventQueueExecutor = null;

    /**
     * Ordered oldest first, because AddEventTask only appends; the eviction rule relies on that
     * order.
     */
    private ArrayList<bfgReportableEvent> mEventList;

    private bfgMTSEventQueueManager()
    {
        mEventList = new ArrayList<bfgReportableEvent>();
        sEventQueueExecutor = Executors.newSingleThreadExecutor();
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    /**
     * Replaces mEventList with the stored list; when the key is missing, the null JSON yields a
     * null list, which falls back to an empty one.
     */
    private void loadEventList()
    {
        synchronized(mEventList) {
            String eventListJson = bfgSettings.getString(EVENT_QUEUE, null);
            // Stored params are declared as bfgStandardParams, so each concrete subtype must be
            // registered here to be rebuilt as its own class.
            RuntimeTypeAdapterFactory<bfgStandardParams> standardParamsAdapterFactory  = RuntimeTypeAdapterFactory.of(bfgStandardParams.class)
                    .registerSubtype(bfgSessionEndParams.class)
                    .registerSubtype(bfgSessionStartParams.class)
                    .registerSubtype(bfgInstallParams.class)
                    .registerSubtype(bfgPurchaseParams.class)
                    .registerSubtype(bfgSDKReportingParams.class)
                    .registerSubtype(bfgCustomEventParams.class)
                    .registerSubtype(bfgPurchaseErrorParams.class)
                    .registerSubtype(bfgInterstitialTrackingParams.class);

            Gson eventListGson = new GsonBuilder()
                    .registerTypeAdapterFactory(standardParamsAdapterFactory)
                    .setExclusionStrategies(new bfgDeviceInfoExclusionStrat())
                    .create();

            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // bfgReportableEvent objects rather than maps.
            Type eventListType = new TypeToken<ArrayList<bfgReportableEvent>>(){}.getType();
            mEventList = eventListGson.fromJson(eventListJson, eventListType);

            if (mEventList == null) {
                bfgLog.debug(TAG, "No stored events");
                mEventList = new ArrayList<bfgReportableEvent>();
            }
            bfgLog.debug(TAG, "Recovering " + mEventList.size() + " events from disk");
        }
    }

    /**
     * Called from the add and remove tasks, which already hold the list lock, so this synchronized
     * block re-enters the same monitor.
     */
    private void saveEventList()
    {
        if (mEventList != null) {
            synchronized (mEventList) {
                bfgLog.debug(TAG, "saving " + mEventList.size() + " events");
                Gson gson = new Gson();
                bfgSettings.set(EVENT_QUEUE, gson.toJson(mEventList));
                bfgSettings.write();
            }
        }
    }

    /**
     * Restores the list, then hands every restored event to the reporter; any exception is logged
     * and not rethrown, so the executor goes on to later tasks.
     */
    private class LoadStoredEventsTask implements Runnable {
        public void run() {
            try {
                loadEventList();
                for (bfgReportableEvent event : mEventList) {
                    bfgEventReporter.sharedInstance().sendEvent(event);
                }
            }
            catch (Exception e) {
                bfgLog.e(TAG, "Failed to read: " + e);
            }
        }
    }

    /**
     * Resends only events not marked in flight, so a request already underway is not sent twice.
     */
    private class SendSavedEventsTask implements Runnable {
        public void run() {
            if (mEventList.size() > 0) {
                for (bfgReportableEvent event : mEventList) {
                    if (!event.isInFlight()) {
                        bfgEventReporter.sharedInstance().sendEvent(event);
                    }
                }
            }
        }
    }

    /**
     * List removal uses equals, which bfgReportableEvent does not override, so only the same
     * instance held in the list is removed before the list is saved.
     */
    private class RemoveEventTask implements Runnable {
        bfgReportableEvent mEvent;

        RemoveEventTask(bfgReportableEvent event) {
            mEvent = event;
        }

        public void run() {
            synchronized(mEventList) {
                try {
                    mEventList.remove(mEvent);
                    saveEventList();
                } catch (Exception e) {
                    bfgLog.e(TAG, "Failed to read: " + e);
                }
            }
        }
    }

    private class AddEventTask implements Runnable {
        bfgReportableEvent mEvent;
        AddEventTask(bfgReportableEvent event) {
            mEvent = event;
        }

        public void run() {
            synchronized(mEventList) {
                // At the cap, the first non-KPI event found is the oldest and is evicted. If all
                // are KPI, a new KPI event is still added (1000 KPI events plus one gives 1001),
                // while a new non-KPI event is dropped.
                if (mEventList.size() >= 1000) {
                    bfgReportableEvent oldestNonKPIEvent = null;
                    for (bfgReportableEvent event : mEventList) {
                        if (!event.isKPI()) {
                            oldestNonKPIEvent = event;
                            break;
                        }
                    }
                    if (oldestNonKPIEvent != null) {
                        bfgLog.debug(TAG, "Removing oldest non-KPI event");
                        mEventList.remove(oldestNonKPIEvent);
                    } else if (!mEvent.isKPI()){
                        bfgLog.debug(TAG, "Event queue is full, non-KPI event was not added to the queue");
                        return;
                    }
                }

                mEventList.add(mEvent);
                saveEventList();
            }
        }
    }

    /**
     * Synchronized so two callers cannot both see null and build two instances, each with its own
     * executor and load.
     */
    synchronized static public bfgMTSEventQueueManager sharedInstance()
    {
        if (sInstance == null) {
            sInstance = new bfgMTSEventQueueManager();
        }
        return sInstance;
    }

    /**
     * Each public method only queues a task and returns at once; the work runs later on the
     * executor thread.
     */
    public void loadSavedEvents() {
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    public void sendSavedEvents() {
        sEventQueueExecutor.submit(new SendSavedEventsTask());
    }

    public void removeEventFromQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new RemoveEventTask(event));
    }

    public void addEventToQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new AddEventTask(event));
    }
}
