/*
 * Holds the switches and timings for three ANR sources (WatchDog, SIGQUIT, ExitInfo) plus logging,
 * as public mutable fields. Both constructors set the same defaults apart from the WatchDog
 * threshold. The nested Builder wraps one instance and sets its fields in place. createDefault
 * turns ExitInfo on only from Android 11 (API 30, R) and leaves the other sources and logging off.
 */
package com.lanvavo.diguogameshow.anr;

import android.os.Build;

/**
 * ANR 监控配置类
 */
public class AnrConfig {

    /**
     * WatchDog 监控阈值（毫秒）
     * 默认 5000ms
     */
    public long watchdogTimeoutMs;

    /**
     * 是否启用 WatchDog 监控源
     * 默认为 false
     */
    public boolean watchdogEnabled;

    /**
     * WatchDog 去重窗口（毫秒）
     * 默认 60_000ms
     */
    public long watchdogDedupeWindowMs;

    /**
     * 是否启用 SIGQUIT 监控源
     * 默认为 false
     */
    public boolean sigquitEnabled;

    /**
     * 是否启用 ExitInfo 监控源
     * 默认为 true，默认配置中仅在 Android 11+ 开启
     */
    public boolean exitInfoEnabled;

    /**
     * 是否启用日志输出
     */
    public boolean logEnabled;

    /**
     * 默认构造函数
     */
    public AnrConfig() {
        // Defaults are a 5000 ms threshold, a 60000 ms dedupe window, ExitInfo on and everything
        // else off; the one-argument constructor repeats these, so a change here should be
        // mirrored there.
        this.watchdogTimeoutMs = 5000L;
        this.watchdogEnabled = false;
        this.watchdogDedupeWindowMs = 60000L;
        this.sigquitEnabled = false;
        this.exitInfoEnabled = true;
        this.logEnabled = false;
    }

    /**
     * 带参构造函数
     */
    public AnrConfig(long watchdogTimeoutMs) {
        this.watchdogTimeoutMs = watchdogTimeoutMs;
        this.watchdogEnabled = false;
        this.watchdogDedupeWindowMs = 60000L;
        this.sigquitEnabled = false;
        this.exitInfoEnabled = true;
        this.logEnabled = false;
    }

    /**
     * 获取创建者
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 创建默认配置
     */
    public static AnrConfig createDefault() {
        return builder()
                .watchdogEnabled(false)
                .sigquitEnabled(false)
                .exitInfoEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                .logEnabled(false)
                .build();
    }

    @Override
    public String toString() {
        return "AnrConfig{" +
                "watchdogTimeoutMs=" + watchdogTimeoutMs +
                ", watchdogEnabled=" + watchdogEnabled +
                ", watchdogDedupeWindowMs=" + watchdogDedupeWindowMs +
                ", sigquitEnabled=" + sigquitEnabled +
                ", exitInfoEnabled=" + exitInfoEnabled +
                ", logEnabled=" + logEnabled +
                '}';
    }

    /**
     * Builder 模式
     */
    public static class Builder {
        /**
         * One config per Builder: each setter writes straight into it and build returns that same
         * object, so setters called after build still change the returned config, and a second
         * build returns it again.
         */
        private final AnrConfig config;

        private Builder() {
            config = new AnrConfig();
        }

        public Builder watchdogTimeoutMs(long timeoutMs) {
            config.watchdogTimeoutMs = timeoutMs;
            return this;
        }

        public Builder watchdogEnabled(boolean enabled) {
            config.watchdogEnabled = enabled;
            return this;
        }

        public Builder watchdogDedupeWindowMs(long dedupeWindowMs) {
            config.watchdogDedupeWindowMs = dedupeWindowMs;
            return this;
        }

        public Builder sigquitEnabled(boolean enabled) {
            config.sigquitEnabled = enabled;
            return this;
        }

        public Builder exitInfoEnabled(boolean enabled) {
            config.exitInfoEnabled = enabled;
            return this;
        }

        public Builder logEnabled(boolean logEnabled) {
            config.logEnabled = logEnabled;
            return this;
        }

        public AnrConfig build() {
            return config;
        }
    }
}
