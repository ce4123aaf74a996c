/*
 * Static helpers that each wrap one Android platform call, returning new builders for ad-services
 * measurement and topics requests, a job trigger content URI and a web tracing config, or
 * forwarding ViewPager2 styleable attribute data. No state is shared between calls.
 */
package androidx.tracing;

import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The list and URI go straight to the builder constructor with no checks here, so any
     * validation happens in the platform builder.
     */
    public static WebSourceRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(list, uri);
    }

    public static WebTriggerRegistrationRequest.Builder m_3(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    public static GetTopicsRequest.Builder m() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * The int is passed unchanged as the trigger's flags argument.
     */
    public static JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static TracingConfig.Builder m_4() {
        return new TracingConfig.Builder();
    }

    public static void m_5() {
    }

    /**
     * Forwards all six arguments, in the same order, to the view's saveAttributeDataForStyleable
     * and returns nothing.
     */
    public static void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }
}
