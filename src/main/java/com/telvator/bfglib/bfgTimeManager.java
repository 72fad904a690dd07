package com.telvator.bfglib;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Process-wide singleton. It keeps the offset between the device clock and the server clock, which
 * comes from an HTTP Date header, and it keeps the first-launch time. Both are persisted across
 * launches.
 */
public class bfgTimeManager {

  /**
   * With a threshold of 0, any nonzero delta is applied.
   */
  private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;
  /**
   * 86,400,000 ms.
   */
  private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;
  /**
   * Persisted keys for the first-launch record. Renaming them makes existing installs look like a
   * first launch.
   */
  public static final String HISTORY_KEY = "hist";
  public static final String HISTORY_EPOCH_KEY = "st";
  public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";
  public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";
  public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";
  public static final String BFGDateTimeFormatStringRFC3339 = "yyyy-MM-dd'T'HH:mm:ssZZZ";
  private static final String TAG = bfgTimeManager.class.getSimpleName();
  private static final String DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss z";
  private static final String TIME_STAMP_SERVER_URL = "http://cdn.timeserver.example/";

  private long mFirstLaunchDtmMs;
  private long mDeltaInMilliSeconds;
  /**
   * Created eagerly, so the constructor and its pause/resume observer registration run once per
   * process.
   */
  private static bfgTimeManager sSharedInstance = new bfgTimeManager();
  private Date mServerTimeRequestStartDate;
  private boolean mDidUpdateThisSession;

  private bfgTimeManager() {
    // Long.MIN_VALUE means the first-launch time has not been loaded yet.
    mFirstLaunchDtmMs = Long.MIN_VALUE;
    bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");

    // Restores the last stored delta, so times are corrected before any server reply this run. It
    // is 0 if no fetch has ever succeeded.
    mDeltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", 0);

    NSNotificationCenter notification_center = NSNotificationCenter.defaultCenter();
    if (notification_center != null) {
      notification_center.addObserver(this, "notification_app_paused", "bfg_app_pause", null);
      notification_center.addObserver(this, "notification_app_resumed", "bfg_app_resume", null);
    }
    mDidUpdateThisSession = false;
  }

  /**
   * Current device time corrected by the delta to the server time.
   *
   * @return the adjusted current time in milliseconds.
   */
  public static final long adjustedNowMs() {
    // The delta is device minus server time, so subtracting it gives server time. For example,
    // device 10,000 minus delta 3,000 gives 7,000.
    long adjustedNowMs = getDeviceDtmMs() - sharedInstance().getForgivingDeltaInMilliseconds();
    bfgLog.debug(TAG, String.format(Locale.US, "AdjustedNowMs is %d; Equivalent date/time: %tc", adjustedNowMs, new Date(adjustedNowMs)));
    return adjustedNowMs;
  }

  private static Date getDeviceDate() {
    final Date currentDate = new Date();
    return currentDate;
  }

  private static long getDeviceDtmMs() {
    long deviceDtmMs = getDeviceDate().getTime();
    bfgLog.debug(TAG, String.format(Locale.US, "Current DeviceDtmMs: %d", deviceDtmMs));
    return deviceDtmMs;
  }

  public static void initialize() {
    sharedInstance();
  }

  /**
   * Stores the delta between the device time and the given server time and posts an update
   * notification.
   *
   * @param time epoch time returned from server
   */
  private void setCurrentEpochTime(long time) {
    // The delta is positive when the device clock runs ahead of the server.
    long delta_t = getDeviceDtmMs() - time;
    mDeltaInMilliSeconds = delta_t;

    bfgLog.debug(TAG, String.format(Locale.US, "setCurrentEpochTime - Delta adjusted to %d ms", delta_t));

    bfgSettings.set("time_manager_delta", mDeltaInMilliSeconds);

    mDidUpdateThisSession = true;

    Hashtable<String, Object> userDict = new Hashtable<String, Object>();
    userDict.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, mDeltaInMilliSeconds);
    userDict.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());
    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, userDict), 0);
  }

  public static bfgTimeManager sharedInstance() {
    return sSharedInstance;
  }

  /**
   * Current device date corrected by the delta to the server time.
   *
   * @return A Date adjusted by the server time.
   */
  public final Date adjustedDate() {
    final Date adjustedDate = new Date(getDeviceDtmMs() - getForgivingDeltaInMilliseconds());
    return adjustedDate;
  }

  /**
   * The given time corrected by the delta to the server time.
   * @param time The time in milliseconds from which to grab the date.
   * @return A Date adjusted by the server time.
   */
  public final Date adjustedDate(long time) {
    final Date adjustedDate = new Date(time - getForgivingDeltaInMilliseconds());
    bfgLog.debug(TAG, String.format(Locale.US, "AdjustedDate is %tc", adjustedDate));
    return adjustedDate;
  }

  /**
   * Converts the time, based on the given format, into a human readable local date time.
   *
   * @param time   epoch time
   * @param format time format
   * @return a human readable local date time.
   */
  public final String adjustedDateTimeWithFormat(Long time, String format) {
    SimpleDateFormat dtmFormatter = new SimpleDateFormat(format, Locale.US);
    dtmFormatter.applyLocalizedPattern(format);
    // The time is unboxed here, so it must not be null.
    return dtmFormatter.format(adjustedDate(time));
  }

  public int getDaysSinceFirstLaunch(long epochTime) {
    // Integer division truncates toward zero. For example, 47 hours gives 1 day, and 23 hours
    // before first launch gives 0.
    return (int) ((epochTime - getFirstLaunchDateTime()) / MS_PER_DAY);
  }

  /**
   * A flag that allows you to check if the server time has been received during the current app
   * run.
   *
   * @return true if the time delta was updated this run; false otherwise.
   */
  public final boolean getDidUpdateThisSession() {
    return mDidUpdateThisSession;
  }

  /**
   * Synchronized, so concurrent first calls cannot both create and store a history.
   */
  public synchronized long getFirstLaunchDateTime() {
    // Loaded from bfgSettings only once, then cached.
    if (mFirstLaunchDtmMs == Long.MIN_VALUE) {
      Hashtable<String, Object> history = (Hashtable<String, Object>)bfgSettings.get(HISTORY_KEY);
      bfgLog.debug(TAG, String.format(Locale.US, "Using FirstLaunchDateTime from stored settings: %b", (history != null)));

      if (history == null) {
        history = new Hashtable<String, Object>();

        // The first launch is recorded in corrected time, using the stored delta.
        mFirstLaunchDtmMs = adjustedNowMs();

        // Only logs. The value is still stored below.
        if (mFirstLaunchDtmMs < (getDeviceDtmMs() - MS_PER_DAY)) {
          // Adjusted time is more than a day behind the device clock.
          bfgLog.debug(TAG, String.format(Locale.US, "Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
        }

        history.put(HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
        bfgSettings.set(HISTORY_KEY, history);
      } else {
        // The stored entry must be a Long. A missing "st" entry fails on unboxing.
        mFirstLaunchDtmMs = (Long) history.get(HISTORY_EPOCH_KEY);
      }
      bfgLog.debug(TAG, String.format(Locale.US, "mFirstLaunchDtmMs set to %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
    }

    return mFirstLaunchDtmMs;
  }

  /**
   * Returns the deltaInMilliSeconds if the absolute value is greater than the threshold used to
   * determine whether or not the delta should be utilized. Returns zero otherwise.
   *
   * @return the deltaInMilliseconds if its absolute value is greater than the
   * DELTA_SENSITIVITY_IN_MILLISECONDS threshold. Returns zero otherwise.
   */
  public final long getForgivingDeltaInMilliseconds() {
    return Math.abs(mDeltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS ? mDeltaInMilliSeconds : 0;
  }

  public void notification_app_paused(NSNotification notification) {
    try {
      // Pausing drops any pending wait for reachability. Clearing the flag makes the next resume
      // or startService fetch again.
      NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
    } catch (Exception e) {
      // Ignore any exceptions
    }
    mDidUpdateThisSession = false;
  }

  public void notification_app_resumed(NSNotification notification) {
    fetchServerCurrentTime();
  }

  public void notification_network_status_updated(NSNotification notification) {
    final NSNotificationCenter center = NSNotificationCenter.defaultCenter();
    // One-shot: the observer unregisters before fetching. fetchServerCurrentTime registers it
    // again if the network is still unreachable.
    center.removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
    fetchServerCurrentTime();
  }

  /**
   * Fetch the current time from our CDN.
   *
   * Without an Internet connection, waits for a reachability change instead.
   */
  private void fetchServerCurrentTime() {
    // The start time is taken before the request and is used below to estimate the round trip.
    mServerTimeRequestStartDate = getDeviceDate();

    if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
      bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
      NSNotificationCenter center = NSNotificationCenter.defaultCenter();
      center.addObserver(this, "notification_network_status_updated", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
    } else {
      int httpMethod = Request.Method.GET;
      // Only the headers are needed, so HEAD is used on Lollipop and later. Older versions use
      // GET.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        httpMethod = Request.Method.HEAD;
      }

      StringRequest stringRequest = new StringRequest(httpMethod, bfgSettings.getString("bfg_time_service", TIME_STAMP_SERVER_URL),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Will use the networkResponse.headers instead of the response string.
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
          }
        }) {

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
          // The response body is ignored. The delta comes only from the Date header, read here
          // before the listeners run.
          String serverDateString = networkResponse.headers.get("Date");
          bfgLog.debug(TAG, String.format(Locale.US, "Received time response from CDN with Date=%s", serverDateString));

          if (serverDateString == null) {
            bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
          } else {
            // This is the HTTP date form, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". Locale.US is
            // needed for the English day and month names.
            SimpleDateFormat httpDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            Date serverDate = null;
            try {
              serverDate = httpDateFormat.parse(serverDateString);
            } catch (ParseException e) {
              // Ignore
            }

            if (serverDate == null) {
              bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
            } else {
              long epochTime = serverDate.getTime();

              // An epoch of 0 is treated as a bad reply, and the delta is left unchanged.
              if (epochTime == 0.0) {
                bfgLog.e(TAG, "Time server returned invalid time.");
              } else {
                final long networkRoundTripTime = getDeviceDtmMs() - mServerTimeRequestStartDate.getTime();
                // This assumes the header was stamped halfway through the round trip. For example,
                // sent at 1,000 and parsed at 1,400 gives a round trip of 400, so 200 is added to
                // the server time.
                final long roundTripDelayInMillis = networkRoundTripTime / 2;
                epochTime = epochTime + roundTripDelayInMillis;
                setCurrentEpochTime(epochTime);
              }
            }
          }

          // The base parse result is returned so the request still completes normally.
          return super.parseNetworkResponse(networkResponse);
        }
      };
      bfgVolley.getInstance(bfgManager.getWorkingContext()).addToRequestQueue(stringRequest);
    }
  }

  public final void startService() {
    // Fetches at most once per session. The flag clears on pause.
    if (!mDidUpdateThisSession) {
      fetchServerCurrentTime();
    }
  }
}
