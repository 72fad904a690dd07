package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * Reads a value out of nested tables (as bfgSettings.readFromJSON builds them) by a path of keys
 * joined with "/", e.g. "images" or "rave/settings".
 */
public class NSObjectPathWalker
{
	private Hashtable<String, Object> mDictionary;

	public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> dictionary)
	{
		NSObjectPathWalker walker = new NSObjectPathWalker();
		walker.mDictionary = dictionary;
		return walker;
	}

	/**
	 * Returns null when a key is missing or a step is not a table.
	 */
	public Object objectFromPath(String path)
	{
		Object current = mDictionary;
		for (String key : path.split("/"))
		{
			if (!(current instanceof Hashtable))
			{
				return null;
			}
			current = ((Hashtable<?, ?>) current).get(key);
		}
		return current;
	}
}
