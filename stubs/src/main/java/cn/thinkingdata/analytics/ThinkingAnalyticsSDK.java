// Stand-in for the ThinkingData SDK's ThinkingAnalyticsSDK: time calibration only. No network here,
// so events keep the device clock; the servers asked for are kept.
package cn.thinkingdata.analytics;

public class ThinkingAnalyticsSDK {
    static String[] ntpServers = new String[0];

    public static void calibrateTimeWithNtp(String... ntpServer) {
        ntpServers = ntpServer;
    }
}
