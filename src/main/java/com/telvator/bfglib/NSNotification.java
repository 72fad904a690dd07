package com.telvator.bfglib;

import android.os.Message;

/**
 * Carries a name and an optional object. The Android Message built alongside points back to this
 * notification, so a Handler can recover it from msg.obj.
 */
public class NSNotification
{
	public static final String BFG_NOTIFICATION_NAME = "notification_name";
	public static final String BFG_NOTIFICATION_DATA = "notification_data";
	private String mName = null;
	private Object mObject = null;
	private Message mMessage = null;
	
	/**
	 * Static constructor to create!
	 * @param aName				- The notification name
	 * @param aObject			- Any object you want to associate with this notification
	 * @return The new notification, with its message populated
	 */
	public static final NSNotification notificationWithName(String aName, Object aObject)
	{
		NSNotification returnValue = new NSNotification();
		returnValue.mName = aName;
		returnValue.mObject = aObject;
		
		// Always populate the message as well
		Message msg = Message.obtain();
		// The message's obj is the notification itself. This is how
		// NSNotificationCenter.handleMessage gets it back.
		msg.obj = returnValue;
		returnValue.mMessage = msg;
		
		return returnValue;
	}
	
	/**
	 * Compares name (case-insensitive) and associated object, ignoring the message.
	 * @param aObject - The object to compare with
	 * @return true if both notifications match
	 */
	public boolean equalsIgnoreMessage(Object aObject)
	{
		if (aObject instanceof NSNotification)
		{
			// When both objects are null, the names alone decide the match, ignoring case.
			if (((NSNotification) aObject).getObject() == null 
				&& this.getObject() == null)
			{
				return (((NSNotification) aObject).getName().equalsIgnoreCase(this.getName()));
			}
			else if(((NSNotification) aObject).getName().equalsIgnoreCase(this.getName())
					&&((NSNotification) aObject).getObject() != null
					&&((NSNotification) aObject).getObject().equals(this.getObject()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public Message getMessage()
	{
		return mMessage;
	}

	/**
	 * @return The notification name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * @return The object associated with this notification
	 */
	public Object getObject()
	{
		return mObject;
	}

}
