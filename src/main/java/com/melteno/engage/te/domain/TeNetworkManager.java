package com.melteno.engage.te.domain;

import com.fenrezo.UnityMessenger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melteno.common.AppContext;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.model.request.TERequestParams;
import com.melteno.engage.te.util.CommonUtils;
import com.zenbevio.melteno.ABTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * The TE server: POST <host>/abtest/request {templateIds, player params} gives the templates'
 * tests and strategies; POST <host>/abtest/activate {id, player params} activates a test whose
 * conditions the client met and answers the same way. An answer is
 * {"abtests":[TEABtestConfig], "strategies":[TEStrategyInfo], "activities":[TEStrategyInfo]};
 * it is stored in TeInfoData, each strategy goes to ABTest, and the game gets the body through
 * UnityMessenger.onABTestRequestSuccess, or onABTestRequestFailed with the template ids.
 */
public class TeNetworkManager {
    public static final String DEFAULT_HOST = "https://te.example";
    private static volatile String sHost = DEFAULT_HOST;

    private final TeInfoData infoData;
    private final Supplier<TERequestParams> params;
    private final Gson gson = new Gson();
    private Runnable onUpdate;

    interface Result {
        void onSuccess(String body);

        void onFailed(String errorCode, String errorMsg);
    }

    public TeNetworkManager(TeInfoData infoData, Supplier<TERequestParams> params) {
        this.infoData = infoData;
        this.params = params;
    }

    /** The server's base URL (scheme, host, port). */
    public static void setHost(String host) {
        if (!CommonUtils.isNullOrEmpty(host)) sHost = host;
    }

    /** Runs on the main thread after each stored answer (the activation check). */
    void setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }

    public void requestABTest(String[] templateIds) {
        JsonObject body = gson.toJsonTree(params.get()).getAsJsonObject();
        body.add("templateIds", gson.toJsonTree(templateIds));
        post("/abtest/request", body, new Result() {
            public void onSuccess(String json) {
                apply(json);
                UnityMessenger.onABTestRequestSuccess(json);
            }

            public void onFailed(String errorCode, String errorMsg) {
                UnityMessenger.onABTestRequestFailed(errorCode, errorMsg, templateIds);
            }
        });
    }

    public void activateAbtestGroup(String id) {
        JsonObject body = gson.toJsonTree(params.get()).getAsJsonObject();
        body.addProperty("id", id);
        post("/abtest/activate", body, new Result() {
            public void onSuccess(String json) {
                infoData.setActivating(id, false);
                infoData.setActivateFinish(id);
                infoData.setCurrTimestamp(id);
                apply(json);
                UnityMessenger.onABTestRequestSuccess(json);
            }

            public void onFailed(String errorCode, String errorMsg) {
                // Not activating any more, so a later check asks again.
                infoData.setActivating(id, false);
                UnityMessenger.onABTestRequestFailed(errorCode, errorMsg, new String[]{infoData.getTplId(id)});
            }
        });
    }

    private void apply(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement e : array(root, "abtests")) {
            infoData.setABTestConfig(gson.fromJson(e, TEABtestConfig.class));
        }
        for (JsonElement e : array(root, "strategies")) {
            TEStrategyInfo info = gson.fromJson(e, TEStrategyInfo.class);
            infoData.setABTestStrategyInfo(info);
            TEABtestConfig config = infoData.getABTestConfig(info.getTplId());
            // A test with a strategy has been entered; its time runs from the first one.
            if (config != null) infoData.setCurrTimestamp(config.getId());
            ABTest.setValue(info.getTplId(), info.getStrategyId());
        }
        for (JsonElement e : array(root, "activities")) {
            TEStrategyInfo info = gson.fromJson(e, TEStrategyInfo.class);
            infoData.setActivityStrategyInfo(info);
            ABTest.setValue(info.getTplId(), info.getStrategyId());
        }
        if (onUpdate != null) onUpdate.run();
    }

    private static JsonArray array(JsonObject root, String key) {
        return root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
    }

    /** Posts on a background thread; the result is handled on the main thread. */
    private void post(String path, JsonObject body, Result result) {
        final String url = sHost + path;
        AppContext.async(() -> {
            HttpURLConnection connection = null;
            String code;
            String message;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                code = String.valueOf(status);
                message = connection.getResponseMessage();
                if (status == HttpURLConnection.HTTP_OK) {
                    String json = read(connection.getInputStream());
                    // Checked here, so a body that is no JSON object is a failure.
                    JsonParser.parseString(json).getAsJsonObject();
                    AppContext.run(() -> result.onSuccess(json));
                    return;
                }
            } catch (Exception e) {
                CommonUtils.debugLog("TE request " + url + " failed: " + e);
                code = "-1";
                message = String.valueOf(e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
            final String errorCode = code;
            final String errorMsg = message;
            AppContext.run(() -> result.onFailed(errorCode, errorMsg));
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
