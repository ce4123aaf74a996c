/*
 * Loads the server configuration through ConfigHelper, with an asset file named in the builder,
 * and builds a ServerControl from the first result. A fixed RateControlContext is used, and a
 * reporter records each stage with its metadata. Control must then be on for any event name, and
 * the first report must describe the default rule.
 */
package com.melteno.rate_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melteno.rate_control.config.ServerConfiguration;
import com.melteno.rate_control.util.ConfigHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerControlTest {
    @Test
    public void shippedConfigTurnsControlOnAndReportsTheMatch() {
        ConfigHelper.Configuration configuration = new ConfigHelper.Configuration.Builder(
                RuntimeEnvironment.getApplication(), "http://127.0.0.1:9", "/platform/data_hub/", "app")
                .assetFileName("baselink_analytics_server_config.json").build();
        List<ServerConfiguration> results = new ArrayList<>();
        ConfigHelper.requestServerConfig(configuration, new ConfigHelper.Listener() {
            @Override public void onResult(ServerConfiguration c) { results.add(c); }
            @Override public void onRefreshSuccess(String event, JSONObject jsonProps) { }
            @Override public void onRefreshFailure(String error) { }
        });
        // results.get(0) is read right after the request returns, so onResult has to be called
        // before requestServerConfig returns; otherwise get throws IndexOutOfBoundsException.
        assertNotNull(results.get(0));

        List<String> reported = new ArrayList<>();
        RateControlContext context = new RateControlContext() {
            @Override public String getAccountId() { return ""; }
            @Override public String getDeviceId() { return "device"; }
            @Override public String getUuid() { return "uuid"; }
            @Override public String getUserTag() { return ""; }
            @Override public String getCountryCode() { return "US"; }
            @Override public String getAppVersion() { return "1.0.0"; }
            @Override public int getUserInstallDay() { return 0; }
            @Override public boolean isLogEnabled() { return false; }
            @Override public boolean isDebug() { return false; }
        };
        // The reporter concatenates stage and metadata with nothing between them, which gives
        // entries such as event_meta_cfg{...}.
        ServerControl control = new ServerControl(results.get(0), context, (stage, metadata) -> reported.add(stage + metadata), configuration);

        assertTrue(control.isOn());
        assertTrue(control.isEventOnWithName("any_event"));
        // The first report names rule default, with rate 1 and a true result.
        assertEquals("event_meta_cfg{\"rule_id\":\"default\",\"biz_rate\":1,\"biz_result\":true}", reported.get(0));
    }
}
