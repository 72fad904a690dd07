package com.telvator.bfglib.bfgreporting;

/**
 * Payload of the install event: only the standard fields.
 */
public class bfgInstallParams extends bfgStandardParams {
}
