// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Firebase needs a tree of AARs here):
// hands out a registration token, made once from a random UUID and kept until deleteToken.
// No server: the token is answered synchronously.
package com.google.firebase.messaging;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }

    public synchronized void deleteToken() {
        token = null;
    }
}
