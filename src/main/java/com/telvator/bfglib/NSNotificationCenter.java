package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

/**
 * Singleton that is also a Handler. postNotification goes through the message queue, while
 * dispatchNotification and handleNotification call observers directly on the calling thread.
 */
public class NSNotificationCenter extends Handler 
{
	public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
	public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";
	public static final String BFG_NOTIFICATION_ACTIVITY_PAUSE = "bfg_activity_pause";
	public static final String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
	

	private static final String TAG = "NSNotificationCenter";
	private static NSNotificationCenter sDefaultCenter = null;

	private HashMap<String, bfgObserverList> mEventObservers = new HashMap<String, bfgObserverList>();
	
	/**
	 * Private constructor for singleton
	 */
	private NSNotificationCenter()
	{
		// The no-argument Handler constructor binds to the Looper of the creating thread, so
		// delayed posts are delivered on the thread that called initialize().
		super();
	}
	
	/**
	 * Remove all observers from every notification list.
	 */
	private void clearAllObservers()
	{
		if (mEventObservers != null)
		{
			for (String eventName : mEventObservers.keySet())
			{
				// Clear out all observers
				bfgObserverList observers = mEventObservers.get(eventName);
				observers.removeAllObservers();
			}
			
			// Clear out all lists
			mEventObservers.clear();
		}
		
		// Done -- caller should discard object;
	}
	
	
	/**
	 * Accessor to the default (shared) singleton instance 
	 * @return	The instance of NSNotificationCenter
	 */
	public static NSNotificationCenter defaultCenter()
	{
		// Returns null until initialize() runs and again after destroy(), so callers must check.
		return sDefaultCenter;
	}
	
	/**
	 * Destroy this object
	 */
	public static synchronized void destroy()
	{
		if (sDefaultCenter != null)
		{			
			sDefaultCenter.clearAllObservers();
			// Cleared after the lists are emptied; from then on dispatchNotification does nothing.
			sDefaultCenter = null;
		}
		
		// Done
	}
	
	/**
	 * Send a notification to the one default instance, from anywhere in the app
	 * @param aNotification A fully formed NSNotification
	 */
	public static void dispatchNotification(NSNotification aNotification)
	{
		// Silently dropped when the center was never initialized or has been destroyed.
		if (sDefaultCenter != null)
		{
			sDefaultCenter.handleNotification(aNotification);
		}
	}
	

	public static synchronized void initialize()
	{
		// Repeated calls keep the first instance and its observers; only a log line marks the
		// extra call.
		if (sDefaultCenter == null)
		{
			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
			sDefaultCenter = new NSNotificationCenter();
		}
		else
		{
			bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nNSNotificationCenter was initialized elsewhere.");
		}
	}
	
	/**
	 * @param object - The object that will receive the selector
	 * @param sel - Name of the public method taking a single NSNotification
	 * @param aName - The notification name to observe
	 * @param sender - The sender to observe (or null for any)
	 */
	@SuppressWarnings("unchecked")
	public void addObserver(Object object, String sel, String aName, Object sender)
	{
		// Sel had better take only an NSNotification!!
		Method selector;
		// getMethod only finds a public method whose single parameter type is exactly
		// NSNotification.
		Class params[] = new Class[1];
		params[0] = NSNotification.class;
		
		
		// Thread safe
		synchronized(mEventObservers)
		{
			// Check selector viability
			// * * * This is an expensive call -- do not do this more than necessary * * *
			try
			{
				// Any lookup failure ends in the catch below, and the observer is simply not
				// registered.
				selector = object.getClass().getMethod(sel, params);
				
				if (selector != null)
				{
					bfgObserverList observers = mEventObservers.get(aName);
					if (observers == null)
					{
						// Lists are created lazily per name. The map matches names exactly, with
						// case significant.
						observers = new bfgObserverList(aName);
					}
					
					// Register the observer
					observers.addObserver(object, selector, sender);
					mEventObservers.put(aName, observers);
				}
			}
			catch (Exception e)
			{
				// Do not register this observer
			}
		}
		
		// Done
	}

	@Override
	public void handleMessage(Message msg) 
	{
		if (msg.obj instanceof NSNotification)
		{
			handleNotification((NSNotification) msg.obj);
		}
	}
	
	public void handleNotification(NSNotification aNotification) 
	{
		String name = aNotification.getName();
		if (name != null)
		{
			// Observers run synchronously, in registration order, on the current thread.
			bfgObserverList observers = mEventObservers.get(name);
			if (observers != null)
			{
				observers.notifyObservers(aNotification);
			}
		}
	}

	/**
	 * @param aNotification - The notification to post
	 * @param delaySeconds - number of seconds to wait before posting
	 */
	public void postNotification(NSNotification aNotification, long delaySeconds) 
	{
		// Seconds become milliseconds: 2 gives 2000. A delay of 0 still goes through the queue, so
		// observers run later, not inline.
		long ms = delaySeconds * 1000;
		// A new message for each post, since the queue recycles a message once delivered.
		sendMessageDelayed(obtainMessage(0, aNotification), ms);
	}
	
	/**
	 * Remove an observer (by object) for all notification events
	 * @param anObserver - The object doing the observing
	 */
	public void removeObserver(Object anObserver)
	{
		// Remove this observer from ALL events
		for (String eventName : mEventObservers.keySet())
		{
			bfgObserverList observers = mEventObservers.get(eventName);
			// A null sender removes the observer whatever sender it registered with.
			observers.removeObserver(anObserver, null);
		}
	}
	
	/**
	 * Stop observing a specific notification (by name) for a specific object.
	 * @param anObserver - The object doing the observing
	 * @param aName - The notification name
	 * @param sender - The observed sender (or null for any)
	 */
	public void removeObserver(Object anObserver, String aName, Object sender)
	{
		bfgObserverList observers = mEventObservers.get(aName);
		if (observers != null)
		{
			observers.removeObserver(anObserver, sender);
		}
	}
		
	/**
	 * Class to maintain an array of observers for a given notification.
	 */
	private static class bfgObserverList 
	{

		/**
		 * Class for a single observer record
		 *
		 */
		private class bfgObserverRec
		{
			public Object mObserver = null;
			public Method mSelector = null;
			public Object mSender = null;

			public bfgObserverRec(Object anObserver, Method aSelector, Object aSender)
			{
				mObserver = anObserver;
				mSelector = aSelector;
				mSender = aSender;
			}
		}
		
		private Vector<bfgObserverRec> mVctListeners = new Vector<bfgObserverRec>();
		
		public bfgObserverList(String aName)
		{
			// Do nothing at this time
		}
		
		/**
		 * Find this observer in the list
		 * @param anObserver
		 * @return	The observer record if found, otherwise null
		 */
		private bfgObserverRec findObserver(Object anObserver)
		{
			bfgObserverRec rec;
			bfgObserverRec returnValue = null;
			
			for (int i = 0; i < mVctListeners.size(); i++)
			{
				rec = mVctListeners.elementAt(i);
				// Identity comparison, not equals(): only the exact registered instance matches.
				if (rec.mObserver == anObserver)
				{
					returnValue = rec;
					break;
				}
			}

			return returnValue;
		}
		
		/**
		 * @param anObserver - The object receiving callback
		 * @param selector - The method to invoke
		 * @param sender - The observed sender (or null for any)
		 */
		public void addObserver(Object anObserver, Method selector, Object sender)
		{
			// If this observer not already present.
			if (findObserver(anObserver) == null)
			{
				// Add
				bfgObserverRec rec = new bfgObserverRec(anObserver, selector, sender);
				mVctListeners.add(rec);
			}
			
			// Done
		}
		
		/**
		 * Inform the observers of a posted notification
		 * @param aNotification - The notification to post.
		 */
		public void notifyObservers(NSNotification aNotification)
		{
			bfgObserverRec rec;
			// A copy: an observer may remove itself while the list is walked.
			Vector<bfgObserverRec> listeners = new Vector<bfgObserverRec>(mVctListeners);
			for (int i = 0; i < listeners.size(); i++)
			{
				rec = listeners.elementAt(i);
				try 
				{
					// Failures inside the call are swallowed, so one failing observer does not
					// stop the rest.
					rec.mSelector.invoke(rec.mObserver, aNotification);
				} 
				catch (IllegalAccessException e) 
				{
					// Do nothing
				} catch (IllegalArgumentException e) 
				{
					// Do nothing
				} catch (InvocationTargetException e) 
				{
					// Do nothing
				}
			}
			
			// Done
		}
		
		/**
		 * Remove all observers in this list.
		 */
		public void removeAllObservers()
		{
			// Like it says
			mVctListeners.clear();
		}
		
		/**
		 * Remove a single observer from the list, given the object.
		 * @param anObserver 	- The object doing the observing (if you passed this originally, pass it in here)
		 * @param aSender		- The object you are observing (or null if observing any)
		 * @return	The number of observers remaining in this list.
		 */
		public int removeObserver(Object anObserver, Object aSender)
		{
			// Look up the observer
			bfgObserverRec rec = findObserver(anObserver);
			if (rec != null)
			{
				// A non-null sender must be the same instance recorded at registration, otherwise
				// the record stays.
				if ((aSender == null) || (rec.mSender == aSender))
				{
					// Remove it
					mVctListeners.remove(rec);
				}
			}
			
			// An emptied list stays in the map under its name.
			return mVctListeners.size();
		}
	}
}
