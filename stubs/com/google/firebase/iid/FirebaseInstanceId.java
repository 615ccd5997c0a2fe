// Stand-in for Google's com.google.firebase.iid.FirebaseInstanceId, because Google's (Firebase)
// services are not available here. The device token is a random UUID made the first time it is
// asked for and kept for the rest of the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instancia;
    private static String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instancia == null) {
            instancia = new FirebaseInstanceId();
        }
        return instancia;
    }

    /**
     * Never null, unlike Firebase, which may return null.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return token;
        }
    }
}
