package com.cocos2d.melteno.template;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * The Facebook calls UnityFB hands on to its implementation. Results come back through the
 * FacebookListener given to init.
 */
public interface IFacebook {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void init(FacebookListener callback);

    boolean isFacebookAppInstalled();

    boolean isMessengerAppInstalled();

    boolean isLogin();

    String getUserId();

    String getToken();

    void login(List<String> permission);

    void logout();

    void graphRequest(String graphPath, Bundle parameters);

    void fetchFriends(Bundle parameters, int limit);

    void logEvent(String eventName, Bundle values);

    void logEventAchievedLevel(String level);

    void logEventCompletedTutorial(boolean success, String contentId);
}
