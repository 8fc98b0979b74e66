// Stand-in for Google Play services' ConnectionResult (the device's Play services, which these
// machines lack).
package com.google.android.gms.common;

/** Result codes of a Play services check. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
