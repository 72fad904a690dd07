package com.telvator.bfglib;

/**
 * Public face of the placements; bfgPlacementsInternal is the one implementation.
 */
public abstract class bfgPlacements
{
	public static bfgPlacements sharedInstance()
	{
		return bfgPlacementsInternal.sSharedInstance;
	}

	public abstract void setSuppressPlacement(boolean suppress);

	public abstract void logPlacement(String placement);
}
