/*
 * Shows toasts and the loading indicator against the current activity when there is one, falling
 * back to the application context otherwise.
 */
package com.melteno.common.util;

import android.content.Context;
import android.widget.Toast;

import com.melteno.common.AppContext;
import com.melteno.common.ui.LoadingIndicator;

import java.util.Locale;

public class UiUtil {

    public static void toast(String str, Object... args) {
        Context context = AppContext.getInstance().getActivity();
        if (context == null) {
            context = AppContext.getContext();
        }

        if (context != null) {
            try {
                // Without args the message skips formatting, so a literal % is shown as written;
                // with args it is formatted in Locale.US. Any exception from building or showing
                // the toast goes to AppContext.recordException instead of propagating.
                if (args.length == 0) {
                    Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, String.format(Locale.US, str, args), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                AppContext.recordException(e);
            }
        }
    }

    public static void showProgress() {
        Context context = AppContext.getInstance().getActivity();
        if (context == null) {
            context = AppContext.getContext();
        }
        LoadingIndicator.showProgress(context, true);
    }

    public static void hideProgress() {
        LoadingIndicator.dismiss();
    }

}
