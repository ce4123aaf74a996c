/*
 * Loads the analytics server configuration in two stages: an immediate local result, then a
 * network refresh. requestServerConfig first gives the listener a configuration from the JSON
 * cached in UserPrefs. If there is no cache, or it does not parse, the configuration comes from
 * the bundled asset instead. It then fetches a package-specific JSON file from host through
 * Retrofit. A parsed response replaces the cached string, so the next local stage reads it, but
 * the listener is told only onRefreshSuccess or onRefreshFailure, never onResult with the fresh
 * data.
 */
package com.melteno.analytics.thinkingdata.control.util;

import android.util.Log;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class ConfigHelper {
    /**
     * UserPrefs key holding the raw JSON body of the last network response that parsed.
     */
    private static final String configCacheKey = "ta_server_config_key";
    private static String host = "https://res.cdn.example";

    /**
     * Each request reads host when it builds its Retrofit instance, so a new host affects only
     * requests started after this call.
     */
    public static void setHost(String host) {
        ConfigHelper.host = host;
    }

    private final static Gson gson = new Gson();

    public static void requestServerConfig(Listener listener, TALabel label, boolean debugMode) {
        loadCacheConfig(listener, label);
        String pn = AppContext.getContext().getPackageName();
        // The local stage runs first and the network request is only enqueued afterwards. Example:
        // package a.b with debugMode true fetches host + "/platform/ta/a.b.test.json"; with
        // debugMode false it fetches "a.b.prod.json".
        request(debugMode ? pn + ".test.json" : pn + ".prod.json", listener, label);
    }

    private static void loadCacheConfig(Listener listener, TALabel label) {
        // A cached string that fails to parse falls through to the asset, so a corrupt cache is
        // never handed to the listener.
        if (UserPrefs.contains(configCacheKey)) {
            String configStr = UserPrefs.getStringForKey(configCacheKey, "");
            ServerConfiguration configuration = deserialize(configStr, ServerConfiguration.class);
            if (configuration != null) {
                listener.onResult(configuration);
                return;
            }
        }
        loadAssetConfig(listener, label);
    }

    private static void loadAssetConfig(Listener listener, TALabel label) {
        FileUtil.readAssetFileDataAsync(AppContext.getContext(), "ta_server_config.json", data -> {
            if (data == null || data.isEmpty()) {
                // debugCrash throws only in debug builds. In release, execution continues,
                // deserialize returns null for empty data, and onResult receives null.
                debugCrash("本地资源未配置", label);
            }
            ServerConfiguration c = deserialize(data, ServerConfiguration.class);
            if (c == null) {
                debugCrash("ta_server_config.json 解析失败", label);
            }
            // In release builds the listener must cope with a null configuration here.
            listener.onResult(c);
        });
    }

    /**
     * Always logs under the TAG of the ThinkingData instance for label; in debug builds it also
     * throws, so a bad configuration stops the app.
     */
    private static void debugCrash(String message, TALabel label) {
        Log.e(ThinkingData.sharedInstance(label).TAG, message);
        if (AppContext.getInstance().isDebug()) {
            throw new IllegalStateException(message);
        }
    }

    private static void request(String file, Listener listener, TALabel label) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host + "/platform/ta/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApiService apiService = retrofit.create(ApiService.class);
        apiService.getData(file)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Converts the body back to text so that cache, asset and network all
                            // go through one deserialize path, and the same text is what gets
                            // cached.
                            ServerConfiguration c = deserialize(response.body().toString(), ServerConfiguration.class);
                            if (c == null) {
                                // In debug builds this throws, and onRefreshFailure is never
                                // reached.
                                debugCrash("线上配置解析失败", label);
                                listener.onRefreshFailure(response.message());
                                return;
                            }
                            Log.i(ThinkingData.sharedInstance(label).TAG, "onResponse success");
                            // The cache is written only after a successful parse.
                            UserPrefs.setStringForKey(configCacheKey, response.body().toString());
                            ThinkingData.sharedInstance(label).trackGlobalEvent("event_meta_cdn_fetch", null);
                            listener.onRefreshSuccess();
                        } else {
                            Log.e(ThinkingData.sharedInstance(label).TAG, "onResponse failure: " + response.message());
                            listener.onRefreshFailure(response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e(ThinkingData.sharedInstance(label).TAG, "onFailure: " + t.getMessage());
                        listener.onRefreshFailure(t.getMessage());
                    }
                });
    }

    /**
     * Turns null, empty or unparseable input into null instead of an exception; every caller
     * treats null as its failure signal.
     */
    public static <T> T deserialize(String data, Class<T> clz) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(data, clz);
        } catch (Exception e) {
            return null;
        }
    }

    private interface ApiService {
        @GET("{fileName}")
        Call<JsonObject> getData(@Path("fileName") String fileName);
    }

    public interface Listener {
        void onResult(ServerConfiguration config);

        void onRefreshSuccess();

        void onRefreshFailure(String errorMessage);
    }
}
