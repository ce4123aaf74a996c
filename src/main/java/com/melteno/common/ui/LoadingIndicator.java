/*
 * Keeps at most one progress dialog in a static field, and creates and dismisses it through
 * AppContext.run. Showing a new dialog first dismisses the old one. Nothing is shown when the
 * context is not an Activity or the Activity is finishing.
 */
package com.melteno.common.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melteno.common.AppContext;

/**
 * One modal progress indicator at a time, shown over an Activity.
 */
public class LoadingIndicator {
    private static ProgressDialog sDialog;

    public static void showProgress(Context context, boolean cancelable) {
        AppContext.run(() -> {
            // Dismissing first keeps the single-dialog rule even when the new context is then
            // rejected.
            dismissNow();
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                return;
            }
            try {
                sDialog = new ProgressDialog(context);
                sDialog.setCancelable(cancelable);
                sDialog.setMessage("Loading...");
                sDialog.show();
            } catch (Exception e) {
                // Clearing the field after a failed show leaves no half-built dialog for
                // dismissNow.
                sDialog = null;
                AppContext.recordException(e);
            }
        });
    }

    public static void dismiss() {
        AppContext.run(LoadingIndicator::dismissNow);
    }

    private static void dismissNow() {
        if (sDialog != null) {
            try {
                sDialog.dismiss();
            } catch (Exception ignored) {
            }
            // The field is cleared even when dismiss throws, so the next call does not dismiss the
            // same dialog again.
            sDialog = null;
        }
    }
}
