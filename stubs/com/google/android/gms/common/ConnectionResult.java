// Stand-in for Google's com.google.android.gms.common.ConnectionResult, because Google's services
// are not available here. Only the success code is needed.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
