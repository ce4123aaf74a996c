/*
 * Forwards a login activity result, then completes the session and finishes the activity in a
 * finally block. If the forwarder throws, the session is still closed and the activity finished
 * before the exception propagates.
 */
package com.melteno.sdk.facebook.login;

import android.content.Intent;

final class FacebookLoginResultDispatcher {
    private FacebookLoginResultDispatcher() {
    }

    static void dispatch(String sessionId, int requestCode, int resultCode, Intent data,
            ResultForwarder forwarder, LoginActivityFinisher activityFinisher) {
        try {
            forwarder.forward(requestCode, resultCode, data);
        } finally {
            FacebookLoginSession.complete(sessionId);
            activityFinisher.finish();
        }
    }

    interface ResultForwarder {
        void forward(int requestCode, int resultCode, Intent data);
    }

    interface LoginActivityFinisher {
        void finish();
    }
}
