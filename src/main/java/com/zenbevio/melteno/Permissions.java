/*
 * Checks and requests Android runtime permissions for the current activity, and treats the
 * notification and external-storage permissions specially according to both the device OS level
 * and the app's target SDK. Every request is sent with REQUEST_CODE. onRequestPermissionsResult
 * picks out that code, packs each permission's grant result into a JSON string and passes it to
 * the PermissionCallback listeners registered through addListener. The string overload of
 * requestPermissions and goSettings go through AppContext.run before they touch the activity. The
 * settings screen is opened through a wrapper that skips a null intent.
 */
package com.zenbevio.melteno;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cocos2d.melteno.template.SHNotification;
import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Permissions {

    /**
     * Passed with every request made here and matched in onRequestPermissionsResult; results that
     * arrive with any other code are ignored.
     */
    public static final int REQUEST_CODE = 201119;

    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /**
     * @param context 上下文
     * @return true 通知权限开启 false 未开启
     */
    public static boolean isNotificationSysOn(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }

        // On Android 8+ notifications can also be silenced per channel, so the channel with id
        // default_channel is checked as well; if that channel does not exist, notifications count
        // as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = notificationManager.getNotificationChannel("default_channel");

            if (mChannel != null && mChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }

        }
        return true;
    }

    public static boolean hasPermission(String permission) {
        Context ctx = AppContext.getContext().getApplicationContext();
        // On Android 13+ with a target SDK of 33 or above, the storage write permission is
        // reported as granted without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission.equals(WRITE_EXTERNAL_STORAGE) && ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        // Below Android 13 the notification permission is not a runtime permission, so the answer
        // comes from whether the user has notifications enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && permission.equals(POST_NOTIFICATIONS)) {
            return isNotificationSysOn(ctx);
        }

        return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(String[] permissions){
        if (permissions == null || permissions.length == 0) {
            return;
        }

        Activity activity = AppContext.getInstance().getActivity();

        // Copied into a mutable list because the list from Arrays.asList has a fixed size and
        // entries are removed below.
        List<String> requestPermissions = new ArrayList<String>(Arrays.asList(permissions));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ an app targeting below 33 cannot request the notification permission
            // directly, so the default channel is created and the permission is dropped from the
            // request. This branch also runs when only the storage permission is in the list.
            if ((requestPermissions.contains(POST_NOTIFICATIONS) || requestPermissions.contains(WRITE_EXTERNAL_STORAGE)) && activity.getApplicationContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                SHNotification.createNotificationDefaultChannel(activity);
                //targetSdk低于33 不需要申请通知权限
                requestPermissions.remove(POST_NOTIFICATIONS);
            }
        } else {
            if (requestPermissions.contains(POST_NOTIFICATIONS)) {
                SHNotification.createNotificationDefaultChannel(activity);
                //android13以下 不需要申请通知权限
                requestPermissions.remove(POST_NOTIFICATIONS);
            }
        }


        // If every entry was removed, no system request is made, so no result reaches the
        // listeners.
        if (requestPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    requestPermissions.toArray(new String[requestPermissions.size()]),
                    REQUEST_CODE);
        }
    }

    public static void requestNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        // Asks at most once per install: the flag is stored just before the request, whatever the
        // user answers.
        if (UserPrefs.contains(POST_NOTIFICATIONS)) {
            return;
        }

        // Only a permission that is currently denied is requested.
        if (ActivityCompat.checkSelfPermission(context, POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED) {
            return;
        }

        // With a non-Activity context nothing happens and the flag stays unset, so a later call
        // with an activity can still ask.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            UserPrefs.setBoolForKey(POST_NOTIFICATIONS, true);
            ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Permissions.REQUEST_CODE) {
            // Maps each permission name to its grant code, for example
            // {"android.permission.CAMERA":0} when granted and -1 when denied; if a name repeats,
            // the last result wins.
            JSONObject permissionStats = new JSONObject();

            for (int i = 0; i < permissions.length; i++) {
                try {
                    permissionStats.put(permissions[i], grantResults[i]);
                } catch (JSONException ignored) {
                }
            }

            event.notifyListeners(listener -> {
                listener.onRequestResultCallback(permissionStats.toString());
            });
        }
    }


    public static void requestPermissions(String permissions) {
        AppContext.run(() -> {
            // Splits on commas only, with no trimming, so "a, b" yields "a" and " b".
            String[] split = permissions.split(",");
            Permissions.requestPermissions(split);
        });
    }

    public static void goSettings() {
        AppContext.run(() -> {
            Activity activity = AppContext.getInstance().getActivity();
            Intent localIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens this app's details page in system settings, where the user can grant a
            // permission after having denied it.
            localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, localIntent);
        });
    }

    /**
     * Receives results for requests from both requestPermissions overloads and from
     * requestNotificationPermission; a listener stays registered until removeListener is called.
     */
    private static final Event<PermissionCallback> event = new Event<>();

    public static void addListener(PermissionCallback listener) {
        event.addListener(listener);
    }

    public static void removeListener(PermissionCallback listener) {
        event.removeListener(listener);
    }

    /**
     * Logs a fixed trace line, then starts the activity unless the intent is null.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
