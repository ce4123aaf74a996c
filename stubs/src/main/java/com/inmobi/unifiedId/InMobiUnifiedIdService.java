// Stand-in for the InMobi SDK (ad service, not rebuilt).
// Keeps the last pushed user data.
package com.inmobi.unifiedId;

import android.util.Log;

public class InMobiUnifiedIdService {
    private static InMobiUserDataModel lastPushed;

    public static void push(InMobiUserDataModel model) {
        lastPushed = model;
        Log.i("InMobi", "push " + model.getExtras());
    }

    public static InMobiUserDataModel getLastPushed() {
        return lastPushed;
    }
}
