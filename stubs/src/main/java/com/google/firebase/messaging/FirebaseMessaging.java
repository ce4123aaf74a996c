// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Firebase needs a tree of AARs here):
// hands out a registration token, made once from a random UUID and kept until deleteToken.
// No server: the token's Task (the real play-services-tasks) is already complete; its listeners run on the main thread.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
