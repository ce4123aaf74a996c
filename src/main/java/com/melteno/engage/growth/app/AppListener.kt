package com.melteno.engage.growth.app

import android.content.Context
import com.melteno.common.AppContext

/** Each time the app comes to the foreground: daily open and login day. */
internal class AppListener : AppContext.GameLifecycleCallbacks() {
    override fun onAppDidResume(context: Context) {
        GrowthApp.checkDailyOpen()
        GrowthApp.checkLoginDay()
    }
}
