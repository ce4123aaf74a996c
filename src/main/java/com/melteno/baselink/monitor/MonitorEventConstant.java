/*
 * Event names and property keys shared by the monitor classes. handleUploadedEvent routes on the
 * two event names, APP_EXCEPTION and ANR.
 */
package com.melteno.baselink.monitor;

final class MonitorEventConstant {

    private MonitorEventConstant() {
    }

    static final String APP_EXCEPTION = "dg_app_exception";

    static final String EXCEPTION_STACKTRACE = "exception_stacktrace";
    static final String EXCEPTION_TYPE = "exception_type";
    static final String THREAD_NAME = "thread_name";
    static final String STACK_BRIEF = "stack_brief";
    static final String NATIVE_CRASH_REPORT_KEY = "native_crash_report_key";
    static final String EXCEPTION_NAME = "exception_name";
    static final String EXCEPTION_REASON = "exception_reason";

    /**
     * After an upload with this name, control goes to AnrSyncMonitor.handleAnrUploadSuccess.
     */
    static final String ANR = "dg_anr_event";
    static final String ANR_REPORT_KEY = "anr_report_key";
}
