// Stand-in for Google's com.google.android.gms.common.GooglePlayServicesUtil, because Google's
// services are not available here. It always answers that the services are available, so there is
// never an error to recover from or to notify.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error code is ever produced here, so none is recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** Shows nothing. */
    public static void showErrorNotification(int errorCode, Context context) {
    }
}
