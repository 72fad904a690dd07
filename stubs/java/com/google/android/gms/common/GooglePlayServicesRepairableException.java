// Stand-in for Google Play services' GooglePlayServicesRepairableException (not served by a
// registry): only caught by the project; a device without Play services never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
