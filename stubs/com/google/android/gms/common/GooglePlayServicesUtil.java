// Stand-in for Google Play services' GooglePlayServicesUtil (the device's Play services, which
// these machines lack). The stand-in push service is always present.
package com.google.android.gms.common;

import android.content.Context;

/** Checks for Play services on the device. */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
