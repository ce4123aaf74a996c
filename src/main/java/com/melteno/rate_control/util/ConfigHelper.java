/*
 * Loads a rate-control ServerConfiguration for a caller in two stages. requestServerConfig first
 * reports a locally available configuration through Listener.onResult, then fetches a fresh one
 * over HTTP with Retrofit. The local stage prefers the JSON cached in UserPrefs under the
 * configured cache key, and falls back to a JSON file in the app's assets. A successful network
 * response is written back to that same cache key rather than handed to onResult, so the fresh
 * configuration reaches the listener on the next requestServerConfig call. Configuration and its
 * Builder carry the host, path, file name, environment flag and storage keys that both stages
 * read.
 */
package com.melteno.rate_control.util;

import android.content.Context;
import android.util.Log;

import com.melteno.common.UserPrefs;
import com.melteno.rate_control.config.ServerConfiguration;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The rateControl sdk common tool.
 * <p>
 * 日志打印使用系统 Log 类
 * 网络请求使用 Retrofit2 构建
 * <p>
 */
public final class ConfigHelper {

    /**
     * One shared Gson instance serves deserialize, the Retrofit converter and the cache write, so
     * the cached JSON and the parsed response go through the same Gson configuration.
     */
    private static final Gson GSON = new Gson();

    private ConfigHelper() {
    }

    // =========================================================
    // ========================= Public API =====================
    // =========================================================

    /**
     * 先读取本地缓存配置（或默认配置），再请求服务器配置。
     *
     * @param configuration 配置参数。
     * @param listener 监听器。
     */
    public static void requestServerConfig(
            Configuration configuration,
            Listener listener) {
        // Without a listener there is nowhere to report results, so neither stage runs. Otherwise
        // the local load runs synchronously on the caller's thread, so any onResult call happens
        // before the network request is even enqueued, and the refresh callbacks arrive later from
        // Retrofit.
        if (listener == null) {
            return;
        }
        // A null configuration is reported only as a refresh failure, and onResult is not called.
        if (configuration == null) {
            logError("ConfigHelper configuration is null", null);
            listener.onRefreshFailure("ConfigHelper configuration is null");
            return;
        }
        // 读取已缓存的本地配置（如果有）
        loadCacheConfig(configuration, listener);
        // 请求服务器配置
        request(configuration, listener);
    }

    /**
     * 反序列化 JSON → 对象（工具方法）
     */
    public static <T> T deserialize(String json, Class<T> type) {
        // Returns null both for null or empty input and for any parse failure, so callers treat
        // null as no usable configuration without telling the causes apart.
        if (isEmpty(json)) return null;
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================
    // ====================== Internal Logic ===================
    // =========================================================

    private static void loadCacheConfig(
            Configuration params,
            Listener listener
    ) {
        // 读取本地缓存
        String cache = UserPrefs.getStringForKey(
                params.getCacheKey(),
                null
        );

        // Falls back to the asset file when nothing is cached or when the cached text fails to
        // parse. A parsable cache is reported, and the asset is not read.
        if (cache != null) {
            ServerConfiguration localCache = deserialize(cache, ServerConfiguration.class);
            if (localCache != null) {
                listener.onResult(localCache);
            } else {
                loadAssetConfig(params, listener);
            }
        } else {
            loadAssetConfig(params, listener);
        }
    }

    /**
     * Reports the bundled default configuration when an asset file name was configured. Nothing
     * reaches the listener when the name is null, the file cannot be opened or read, or its
     * content does not parse; read errors are only logged as warnings.
     */
    private static void loadAssetConfig(
            Configuration params,
            Listener listener
    ) {
        String assetFileName = params.getAssetFileName();
        if (assetFileName != null) {
            try {
                String json = readAssetFile(
                        params.getContext(),
                        assetFileName
                );
                ServerConfiguration local = deserialize(
                        json,
                        ServerConfiguration.class
                );
                if (local != null) {
                    listener.onResult(local);
                }
            } catch (Exception e) {
                Log.w("ConfigHelper", "loadAssetConfig failed", e);
            }
        }
    }

    private static void request(
            Configuration params,
            Listener listener) {

        // The environment flag picks the remote file; for example, a configFileName of "rc"
        // requests "rc.test.json" when isTest is true and "rc.prod.json" otherwise.
        String suffix = params.isTest() ? ".test.json" : ".prod.json";
        String fileName = params.getConfigFileName() + suffix;

        // A new Retrofit client and ApiService proxy are built on each call, and enqueue runs the
        // request asynchronously. getBaseUrl normalises the slash between host and path: host "h/"
        // with path "/p" strips the path's leading slash to give "h/p", then a trailing slash is
        // added, giving "h/p/".
        new Retrofit.Builder()
                // baseUrl 以 '/' 结尾，配合 @Path("fileName") 拼成完整地址
                .baseUrl(params.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build()
                .create(ApiService.class)
                .getConfig(fileName)
                .enqueue(new Callback<ServerConfiguration>() {
                    @Override
                    public void onResponse(
                            Call<ServerConfiguration> call,
                            Response<ServerConfiguration> response) {

                        // Success needs both a 2xx status and a non-null parsed body.
                        if (response.isSuccessful() && response.body() != null) {
                            ServerConfiguration configuration = response.body();
                            // The parsed configuration is re-serialized with GSON and stored under
                            // the cache key, replacing the previous cache; loadCacheConfig reads
                            // it back on a later call.
                            UserPrefs.setStringForKey(
                                    params.getCacheKey(),
                                    GSON.toJson(configuration)
                            );
                            // The listener is told only that the refresh succeeded, with a fixed
                            // event name and null properties. The new configuration object itself
                            // is not passed.
                            listener.onRefreshSuccess("event_meta_cdn_fetch", null);
                        } else {
                            // 响应状态码不是 2xx，或响应体为空
                            listener.onRefreshFailure(
                                    response.message()
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ServerConfiguration> call,
                            Throwable t) {
                        // 网络请求错误 / JSON 解析错误
                        String message = t.getMessage();
                        // Transport errors and converter failures both land here. A Throwable
                        // without a message is reported as a fixed text, so this path never hands
                        // the listener a null error string.
                        listener.onRefreshFailure(
                                message != null ? message : "Network error"
                        );
                    }
                });
    }

    // =========================================================
    // ========================= Utils =========================
    // =========================================================

    private static String readAssetFile(
            Context context,
            String fileName
    ) throws IOException {

        // Reads the asset as UTF-8, line by line, and re-adds '\n' after each line, so a non-empty
        // file always ends with a newline. JSON parsing is unaffected by that whitespace.
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the reader and the asset stream even when reading fails. The
        // IOException propagates to loadAssetConfig, which logs it.
        try (
                InputStream is = context.getAssets().open(fileName);
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        is,
                                        StandardCharsets.UTF_8
                                )
                        )
        ) {
            String line;
            // An empty file yields an empty string, which deserialize then turns into null, so
            // nothing is reported.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Swallows a RuntimeException from Log.e, so the null-configuration path in
     * requestServerConfig still reaches onRefreshFailure when logging itself throws.
     */
    private static void logError(String msg, Throwable t) {
        try {
            Log.e("ConfigHelper", msg, t);
        } catch (RuntimeException ignore) {
            // android.util.Log 不可用时忽略
        }
    }

    /**
     * The file name is substituted into the relative path, so the request goes to the base URL
     * followed by the file name; for example, base "h/p/" plus "rc.prod.json" gives
     * "h/p/rc.prod.json". Host "h" with path "/p" also yields base "h/p/", because the path
     * already starts with '/'.
     */
    interface ApiService {
        @GET("{fileName}")
        Call<ServerConfiguration>
        getConfig(
                @Path("fileName") String fileName
        );
    }


    // =========================================================
    // ======================== Listener =======================
    // =========================================================

    public interface Listener {

        /**
         * 返回本地配置
         *
         * @param metaConfig 配置
         */
        void onResult(ServerConfiguration metaConfig);

        /**
         * 更新配置成功
         *
         * @param event     事件名称
         * @param jsonProps 事件属性
         */
        void onRefreshSuccess(String event, JSONObject jsonProps);

        /**
         * 更新配置失败
         *
         * @param error 错误信息
         */
        void onRefreshFailure(String error);
    }

    // =========================================================
    // ====================== Request Params ===================
    // =========================================================

    public static class Configuration {

        // 主机域名
        private final String host;

        // 请求路径
        private final String requestPath;

        // 配置文件名
        private final String configFileName;

        // Android Context
        private final Context context;

        // 是否测试环境
        private final boolean isTest;

        // ===== 以下字段全部支持自定义，默认允许不传 =====

        // 用户开关在本地存储的key
        private final String userEnableKey;

        // 远端配置结果的本地缓存key
        private final String cacheKey;

        // assets 中的默认配置文件名
        private final String assetFileName;

        /**
         * Copies every Builder field. The required values are not checked here, so a null host or
         * requestPath surfaces only when getBaseUrl calls methods on it.
         */
        private Configuration(Builder builder) {
            this.context = builder.context;
            this.host = builder.host;
            this.requestPath = builder.requestPath;
            this.configFileName = builder.configFileName;
            this.isTest = builder.isTest;
            this.assetFileName = builder.assetFileName;
            this.cacheKey = builder.cacheKey;
            this.userEnableKey = builder.userEnableKey;
        }

        public Context getContext() {
            return context;
        }

        public String getHost() {
            return host;
        }

        public String getRequestPath() {
            return requestPath;
        }

        public String getConfigFileName() {
            return configFileName;
        }

        public boolean isTest() {
            return isTest;
        }

        public String getAssetFileName() {
            return assetFileName;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getUserEnableKey() {
            return userEnableKey;
        }

        /**
         * 获取最终的 baseUrl，需要以 '/' 结尾，保证 {@link retrofit2.http.Path} 能正确处理
         *
         * @return 合法的 URL，以 '/' 结尾
         */
        public String getBaseUrl() {
            // host以 '/' 结尾且 path 以 '/' 开头，则去掉 path 开头的 '/'
            String path = (host.endsWith("/") && requestPath.startsWith("/")) ? requestPath.substring(1) : requestPath;
            // host以 '/' 结尾，或 path 以 '/' 开头，则直接拼接
            // 否则简单地进行一次 '/' 拼接
            String url = (host.endsWith("/") || path.startsWith("/")) ? (host + path) : (host + "/" + path);
            // 确保以 '/' 结尾
            return url.endsWith("/") ? url : url + "/";
        }

        /**
         * Takes the four required values in its constructor. Defaults cover the rest: production
         * environment, no asset fallback, and fixed default storage keys.
         */
        public static class Builder {
            // ===== 是必填字段 =====
            private final Context context;
            private final String host;
            private final String requestPath;
            private final String configFileName;
            // ===== 以下字段全部支持自定义 =====
            private boolean isTest = false;
            /**
             * Left null unless set, which turns off the asset fallback in loadAssetConfig.
             */
            private String assetFileName;
            /**
             * Default key under which request stores the fetched configuration and loadCacheConfig
             * looks it up.
             */
            private String cacheKey = "rc_config_cache";
            private String userEnableKey = "rc_user_enable";

            public Builder(Context context, String host, String requestPath, String configFileName) {
                this.context = context;
                this.host = host;
                this.requestPath = requestPath;
                this.configFileName = configFileName;
            }

            public Builder isTest(boolean isTest) {
                this.isTest = isTest;
                return this;
            }

            public Builder assetFileName(String assetFileName) {
                this.assetFileName = assetFileName;
                return this;
            }

            public Builder cacheKey(String cacheKey) {
                // Null or empty keys revert to the default, so the cache key passed to UserPrefs
                // is never empty.
                this.cacheKey = isEmpty(cacheKey) ? "rc_config_cache" : cacheKey;
                return this;
            }

            public Builder userEnableKey(String userEnableKey) {
                // Same fallback as cacheKey: a null or empty value keeps the default key.
                this.userEnableKey = isEmpty(userEnableKey) ? "rc_user_enable" : userEnableKey;
                return this;
            }

            public Configuration build() {
                // Each build copies the current values into a new Configuration, so later Builder
                // calls do not change an instance already built.
                return new Configuration(this);
            }
        }
    }
}
