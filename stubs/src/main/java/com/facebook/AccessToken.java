// Stand-in for the Facebook Android SDK's com.facebook.AccessToken (see FacebookSdk): the signed-in user's token,
// user id and granted permissions; set by a login through the stand-in LoginManager.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions != null ? new HashSet<>(permissions) : new HashSet<>();
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " permissions:" + permissions + "}";
    }
}
