package com.telvator.bfglib;

/**
 * The library's version, sent to the servers as eight hex digits (0xMMmmpp: major, minor, patch).
 */
public class bfgLibPrefix
{
	public static final int BFGLIB_VERSION_CURRENT = 0x010000;
}
