/*
 * Records the path a user takes through the authentication screens and sends it as one custom
 * event. logSceneShown and logSubsceneShown set the current scene, push it on a stack and record a
 * "shown" event. logUserTap records a "clicked" event for the given scene, or for the current one
 * when none is given, and selectPriorScene steps the current scene back down the stack. A value
 * passed to setOrigin is attached to the next shown event and then cleared. sendCustomEvent wraps
 * the events with the version, trims old events, hands the message to the shared bfgReporting
 * instance and starts an empty list.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgTimeManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Auth Flow Reporting is used to track the trail of user flow through the authentication system.
 */
public class bfgAuthFlowReporting
    {
    private static final String TAG = bfgAuthFlowReporting.class.getSimpleName();
    public static final String EVENT_NAME = "raveAuthFlow";
    private static final int EVENT_TYPE_SHOWN = 0;
    private static final int EVENT_TYPE_CLICKED = 1;

    public static final String HOTSPOT_BACK = "back";
    public static final String HOTSPOT_CANCEL_LOGOUT = "don't sign out";
    public static final String HOTSPOT_CLOSE = "close";
    public static final String HOTSPOT_CONNECT_FB = "connect to FB";
    public static final String HOTSPOT_DONE = "done";
    public static final String HOTSPOT_FORGOT = "forgot";
    public static final String HOTSPOT_LOGIN_EMAIL = "log in with email";
    public static final String HOTSPOT_LOGOUT = "sign out";
    public static final String HOTSPOT_NEED_HELP = "need help";
    public static final String HOTSPOT_NOT_NOW = "not now";
    public static final String HOTSPOT_PRIVACY = "privacy policy";
    public static final String HOTSPOT_REGISTER = "register";
    public static final String HOTSPOT_REGISTER_EMAIL = "register with email";
    public static final String HOTSPOT_SAVE = "save";
    public static final String HOTSPOT_SEND_EMAIL = "send email";
    public static final String HOTSPOT_SIGNIN = "sign in";
    public static final String HOTSPOT_SIGNIN_FB = "sign in FB";
    public static final String HOTSPOT_SIGNIN_GOOGLE = "sign in with Google";
    public static final String HOTSPOT_SIGNUP = "sign up";
    public static final String HOTSPOT_TOS = "tos";
    public static final String HOTSPOT_X_CLOSE = "X close";

    public static final String SCENE_AUTH_HOME = "authStart";
    public static final String SCENE_WELCOME_FB = "FB welcome";
    public static final String SCENE_WELCOME_GOOGLE = "Google welcome";
    public static final String SCENE_WELCOME = "joinBFG welcome";
    public static final String SCENE_SIGNUP = "joinBFG Main";
    public static final String SCENE_SIGNUP_DUP_EMAIL = "joinBFG Main email exists";
    public static final String SCENE_SIGNUP_INV_EMAIL = "joinBFG Main invalid email";
    public static final String SCENE_SIGNUP_INV_PWD = "joinBFG Main invalid password";
    public static final String SCENE_SIGNUP_UNDERAGE = "joinBFG underage";
    public static final String SCENE_LOGIN = "signInBFG Main";
    public static final String SCENE_LOGIN_INV_EMAIL = "signInBFG Main invalid email";
    public static final String SCENE_LOGIN_INV_PWD = "signInBFG Main invalid password";
    public static final String SCENE_FORGOT = "signInBFG forgot password";
    public static final String SCENE_FORGOT_INV_EMAIL = "signInBFG forgot password invalid email";
    public static final String SCENE_FORGOT_PWD_SENT = "signInBFG forgot password email sent";
    public static final String SCENE_PROFILE = "profile";
    public static final String SCENE_LOGOUT = "sign out";
    public static final String SCENE_NWLTR = "newsletter signup";
    public static final String SCENE_NWLTR_INV_EMAIL = "newsletter signup invalid email";
    public static final String SCENE_NWLTR_DUP_EMAIL = "newsletter signup email exists";
    public static final String SCENE_NWLTR_UNDERAGE = "newsletter underage";
    public static final String SCENE_NWLTR_CASL = "newsletter CASL";
    public static final String SCENE_NWLTR_SUBSCRIBED = "newsletter subscribed";

    /**
     * Upper bound compared against bfgReporting.getCustomEventSize, in whatever unit that method
     * measures.
     */
    private static final int MAX_MTS_PAYLOAD_SIZE = 3000;
    private static final int MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE = 20;
    /**
     * The list is cut to this many events before sending.
     */
    private static final int MAX_EVENTS_TO_LOG = 12;

    private String mVersion = "1.0";
    private Stack<String> mSceneNameStack = new Stack<String>();
    private String mCurrentSceneName;
    /**
     * The same list object is put into the outgoing message, so trimming it in
     * discardEventsIfMessageTooLarge also trims the message.
     */
    private ArrayList<bfgAuthFlowEventData> mEvents = new ArrayList<bfgAuthFlowEventData>();
    private String mOrigin = null;

    private void discardEventsIfMessageTooLarge(Hashtable<String, Object> message)
        {
        bfgReporting reporting = bfgReporting.sharedInstance();
        // Each pass drops the event at index 1, never the first one. For example, 15 events lose
        // three, leaving 12 with the original first event still at the front.
        while (mEvents.size() > MAX_EVENTS_TO_LOG)
            {
            removeOldestEvent();
            }

        if (mEvents.size() >= MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE)
            while (reporting.getCustomEventSize(EVENT_NAME, message) > MAX_MTS_PAYLOAD_SIZE)
                {
                removeOldestEvent();
                }
        }

    private void logEvent(String sceneName, int eventType, String hotSpot)
        {
        bfgAuthFlowEventData eventData = new bfgAuthFlowEventData();
        // Divides the millisecond clock reading by 1000, so the stored value counts seconds.
        eventData.timeStampMs = bfgTimeManager.adjustedNowMs() / 1000;
        // A tap logged without a scene is attributed to the current scene. That scene is still
        // null if no scene has been shown since the object was created.
        eventData.uiName = (sceneName == null) ? getCurrentSceneName() : sceneName;

        switch (eventType)
            {
            case EVENT_TYPE_SHOWN: eventData.shown = 1; break;
            case EVENT_TYPE_CLICKED: eventData.clicked = 1; break;
            // Only the two private constants are valid here; the public methods always pass one of
            // them.
            default: throw new InvalidParameterException("Unsupported event type found: " + eventType);
            }

        eventData.hotSpot = hotSpot;

        // Only a shown event consumes the origin, so taps logged in between leave it pending for
        // the next scene.
        if (eventType == EVENT_TYPE_SHOWN && mOrigin != null)
            {
            eventData.origin = mOrigin;
            mOrigin = null;
            }

        mEvents.add(eventData);
        }

    private void removeOldestEvent()
        {
        // Index 0 is never removed, so with zero or one event this does nothing.
        if (mEvents.size() > 1)
            {
            mEvents.remove(1); // Keep the event for the UI name for the current screen listed first in the payload
            }
        }

    public String getCurrentSceneName()
        {
        return mCurrentSceneName;
        }

    protected String getEventName()
        {
        return EVENT_NAME;
        }

    protected String getVersion()
        {
        return mVersion;
        }

    /**
     * Clears only the pending events; the scene stack, current scene and pending origin are kept.
     */
    public void init()
        {
        mEvents.clear();
        }

    public void logSceneShown(String sceneName)
        {
        mCurrentSceneName = sceneName;
        mSceneNameStack.push(sceneName);
        logEvent(sceneName, EVENT_TYPE_SHOWN, null);
        }

    /**
     * Behaves exactly like logSceneShown: it pushes onto the same stack and records a shown event.
     */
    public void logSubsceneShown(String sceneName)
        {
        mCurrentSceneName = sceneName;
        mSceneNameStack.push(sceneName);
        logEvent(sceneName, EVENT_TYPE_SHOWN, null);
        }

    public void logUserTap(String hotSpot)
        {
        // Passes a null scene, so logEvent resolves the scene to whatever is current when the tap
        // is logged.
        logUserTap(null, hotSpot);
        }

    public void logUserTap(String sceneName, String hotSpot)
        {
        logEvent(sceneName, EVENT_TYPE_CLICKED, hotSpot);
        }

    public void selectPriorScene()
        {
        // The bottom entry is never popped, so with one scene on the stack the current scene stays
        // unchanged. Shown scenes are only pushed, so the stack grows until this is called.
        if (mSceneNameStack.size() > 1)
            {
            mSceneNameStack.pop(); // The current scene name
            // The next on the stack is the scene preceding it
            mCurrentSceneName = mSceneNameStack.peek();
            }
        }

    protected void sendCustomEvent()
        {
        // With no events logged, nothing is sent and nothing changes.
        if (mEvents.size() > 0)
            {
            Hashtable<String, Object> message = new Hashtable<String, Object>();
            message.put("version", mVersion);
            message.put("flow", mEvents);
            
            // Trimming happens after the list is placed in the message, which works because the
            // message holds this same list.
            discardEventsIfMessageTooLarge(message);

            bfgReporting.sharedInstance().logBfgCustomEvent(EVENT_NAME, message);
            // A new list is assigned instead of clearing the old one, so later logging does not
            // modify the list already handed over in the message.
            mEvents = new ArrayList<bfgAuthFlowEventData>();
            }
        }

    /**
     * The parameter shadows the field, which is why the assignment needs this.
     */
    public void setOrigin(String mOrigin)
        {
        this.mOrigin = mOrigin;
        }

    public void setVersion(String version)
        {
        mVersion = version;
        }
    }
