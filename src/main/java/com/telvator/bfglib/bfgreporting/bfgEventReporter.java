/*
 * Posts reportable events to their endpoints through Volley and keeps the bfgMTSEventQueueManager
 * queue in step with the results. reportEvent queues an event and then sends it. The response
 * listener dispatches a succeeded or failed notification, removes the event from the queue and
 * flushes saved events. The error listener removes the event only on HTTP 400 and otherwise leaves
 * it queued. The singleton subscribes to reachability notifications so that regaining a connection
 * also triggers sendSavedEvents.
 */
package com.telvator.bfglib.bfgreporting;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.json.JSONObject;

public class bfgEventReporter
    {
    public static final String TAG = "bfgEventReporter";

    private static final int UPDATE_CACHE_MESSAGE = 1;

    /**
     * Holder class: the instance is built on the first sharedInstance call, and JVM class
     * initialisation guarantees it is built once.
     */
    private static class bfgEventReporter_SingletonWrapper
        {
        final static bfgEventReporter INSTANCE = new bfgEventReporter();
        }

    private bfgEventReporter()
        {
        // The constructor runs only once, so if the default center is null at that moment the
        // reporter never receives network-change notifications.
        if (NSNotificationCenter.defaultCenter() != null)
            {
                // The string names the public method notification_network_changed below, so the
                // two must be renamed together.
                NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed",
                        "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
            }
        }

    public static void initialize()
        {
        bfgEventReporter.sharedInstance();
        }

    static public bfgEventReporter sharedInstance() { return bfgEventReporter_SingletonWrapper.INSTANCE; }

    public void notification_network_changed(NSNotification notification)
        {
        // Any non-zero reachability value counts as connected; zero skips the resend.
        if (bfgReachability.reachabilityForInternetConnection() != 0)
            {
            bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
            }
        }

    public void reportEvent(final bfgReportableEvent event)
        {
        // The event is queued before sending so that it survives a failed request. sendEvent alone
        // does not queue.
        bfgMTSEventQueueManager.sharedInstance().addEventToQueue(event);
        sendEvent(event);
        }

    public void sendEvent(final bfgReportableEvent event)
        {
        // The in-flight flag is cleared only in the error listener; on success the event leaves
        // the queue instead.
        event.setInFlight(true);
        bfgPostRequest eventReportingRequest = new bfgPostRequest(
            Request.Method.POST,
            event.getEndpoint(),
            event.toJsonString(),
            new Response.Listener<String>()
                {
                @Override
                public void onResponse(String response)
                    {
                    // Starts empty so that a parse failure, a missing "result" key or a non-string
                    // value (its ClassCastException is caught below) falls through to the
                    // invalid-response branch.
                    String result = "";

                    try
                        {
                        JSONObject json = new JSONObject(response);
                        result = (String) json.get("result");
                        }
                    catch (Exception e)
                        {
                        bfgLog.e(TAG, "Exception getting JSON from response: " + e);
                        }

                    // The comparison ignores case, so "OK" and "ok" both take this branch.
                    if (result.equalsIgnoreCase("ok"))
                        {
                        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_succeeded", event));
                        bfgLog.debug(TAG, "Event reported successfully without failures");
                        }
                    else if (result.equalsIgnoreCase("failed"))
                        {
                        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_failed", event));
                        bfgLog.debug(TAG, "Event reported successfully but response contains failure");
                        }
                    else
                        {
                        // An unrecognised result is logged as a generic error carrying the raw
                        // response body, yet the event is still reported as succeeded and removed.
                        Hashtable<String, Object> errorData = new Hashtable<String, Object>();
                        errorData.put("mtsServerInvalidResult_responseData", response);
                        bfgReporting.sharedInstance().logGenericError("mtsRequest_invalidServerResponse", errorData);
                        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_succeeded", event));
                        }

                    // Removing the event from the queue regardless of the server's "ok" or "failed" result string, but only if the network request succeeded!
                    // Failures are dealt with in the response's error listener.
                    bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);

                    // Each successful response also tries to flush any other saved events.
                    bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
                    }
                },
            new Response.ErrorListener()
                {
                @Override
                public void onErrorResponse(VolleyError error)
                    {
                    // Only HTTP 400 drops the event. Timeouts, other status codes and errors with
                    // no response leave it queued for a later resend.
                    if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
                        {
                        bfgLog.e(TAG, "onErrorResponse: bad request, remove event from queue");

                        try
                            {
                            // For events whose data is not bfgPurchaseParams, the cast throws and
                            // the catch below swallows it, so only purchase events log a purchase
                            // error.
                            bfgPurchaseParams purchaseParams = (bfgPurchaseParams)event.getParams().data;
                            if (purchaseParams != null)
                                {
                                bfgReporting.sharedInstance().logPurchaseError(9, -1, 
                                    6, purchaseParams.productId, "");
                                }
                            }
                        catch (Exception ignore) { }
                        
                        // Bad request, remove from queue
                        bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                        }

                    // Un-flag event as in flight
                    event.setInFlight(false);
                    // The failure notification is dispatched for every error, including the 400
                    // case that removed the event.
                    bfgLog.d(TAG, "onErrorResponse: failed to send session data: " + error.toString());
                    NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("reporting_event_failed", event));
                    }
                }
            );

        // The request is queued asynchronously; both listeners run later, after this method has
        // returned.
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(eventReportingRequest);
        }
    }
