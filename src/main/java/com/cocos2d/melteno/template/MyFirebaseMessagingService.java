package com.cocos2d.melteno.template;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's messaging service (declared in the manifest): hands each new token and received push
 * message on to the listeners the Application adds.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public interface Listener {
        void onNewToken(Context context, String s);

        void onMessageReceived(Context context, RemoteMessage remoteMessage);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void onNewToken(String token) {
        for (Listener l : listeners) l.onNewToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        for (Listener l : listeners) l.onMessageReceived(this, remoteMessage);
    }
}
