// Stand-in for Google's com.google.android.gms.appindexing.AppIndex, because Google's services
// are not available here. There is no index to report to: start and end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    private AppIndex() {
    }

    /** Called as AppIndex.AppIndexApi.start(client, action): static methods of a nested class. */
    public static final class AppIndexApi {
        private AppIndexApi() {
        }

        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
