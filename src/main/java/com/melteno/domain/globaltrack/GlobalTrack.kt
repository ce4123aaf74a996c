package com.melteno.domain.globaltrack

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.google.gson.Gson
import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.data.taichi.datastore.model.RepeatReportStrategy
import com.melteno.data.taichi.datastore.model.SingleReportStrategy
import com.melteno.data.taichi.datastore.model.SplitRevenueStrategy
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.model.VersionRuleMatcher
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import com.melteno.globaltrack.TaichiCore
import com.melteno.globaltrack.di.TaichiKoinContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The revenue-event SDK: gathers paid ad revenue and play minutes per configured event (the shipped
 * TaichiConfigData.json) and reports an event each time its gathered revenue reaches its base, or
 * its minutes reach sc_A (once) / sc_B (each time).
 */
object GlobalTrack {
    const val CONFIG_ASSET = "TaichiConfigData.json"

    val version: String = "1.1.3.0"

    private var listener: TaichiEventListener? = null
    private var configLoaded = CompletableDeferred<Unit>()
    private var firstLaunchTime = 0L
    private var versionCode = 0
    private val updateMutex = Mutex()

    // Whole minutes between each resume and pause of an activity go to updateTime; the rest carries over.
    private val playTime = object : Application.ActivityLifecycleCallbacks {
        private var resumedAt = 0L
        private var seconds = 0L

        override fun onActivityResumed(activity: Activity) {
            resumedAt = SystemClock.elapsedRealtime()
        }

        override fun onActivityPaused(activity: Activity) {
            if (resumedAt == 0L) return
            seconds += (SystemClock.elapsedRealtime() - resumedAt) / 1000
            resumedAt = 0L
            if (seconds >= 60) taichiCore.updateTime((seconds / 60).toInt())
            seconds %= 60
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    val taichiCore: TaichiCore
        get() = TaichiKoinContext.koin.get()

    fun setTaichiEventListener(listener: TaichiEventListener) {
        this.listener = listener
    }

    fun init(application: Application, config: GlobalTrackConfig, timeoutDuration: Long) {
        TaichiKoinContext.start(application)
        val configLoaded = CompletableDeferred<Unit>().also { configLoaded = it }
        val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        firstLaunchTime = packageInfo.firstInstallTime
        versionCode = packageInfo.versionCode
        val scope = TaichiKoinContext.koin.get<CoroutineScope>()
        // Subscribes before init returns, so no revenue paid after init is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            taichiCore.getRevenueUpdated().collect { onRevenue(it) }
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            taichiCore.getTimeUpdated().collect { onTime(it) }
        }
        application.registerActivityLifecycleCallbacks(playTime)
        scope.launch {
            loadConfig(application)
            configLoaded.complete(Unit)
        }
    }

    // The shipped config, keeping the state of the events already stored.
    private suspend fun loadConfig(application: Application) {
        val repository = TaichiKoinContext.koin.get<TaichiEventRepository>()
        val shipped = application.assets.open(CONFIG_ASSET).bufferedReader().use {
            Gson().fromJson(it, TaichiEventList::class.java)
        }
        val stored = repository.getTaichiEventList().firstOrNull()
        repository.saveTaichiEventList(stored?.let { shipped.mergeEventListState(it) } ?: shipped)
    }

    private suspend fun onRevenue(revenue: Double) = report { item ->
        if (item.base == null) return@report null
        item.revenue += revenue
        processRevenue(item, this)
    }

    // Minutes of play: SingleReportStrategy for events with only sc_A, RepeatReportStrategy with sc_B.
    private suspend fun onTime(minutes: Int) = report { item ->
        if (item.sc_A == null && item.sc_B == null) return@report null
        item.remainMinutes += minutes
        (if (item.sc_B != null) RepeatReportStrategy() else SingleReportStrategy()).processTime(item)
    }

    // Runs [process] on each event of the current time window and app version, saves the state of
    // those it concerns (non-null) and tells the listener what they report; one update at a time.
    private suspend fun report(process: TaichiEventList.(TaichiEventItem) -> List<TaichiEventItem>?) {
        configLoaded.await()
        updateMutex.withLock {
            try {
                val eventList = taichiCore.getTaichiEventList().firstOrNull() ?: return
                val timeWindow = taichiCore.getTimeWindow(firstLaunchTime)
                val reports = eventList.events
                    .filter { (it.window ?: timeWindow) >= timeWindow && VersionRuleMatcher.matches(versionCode, it.version) }
                    .flatMap { item -> eventList.process(item)?.also { taichiCore.saveTaichiEventItem(item) }.orEmpty() }
                if (reports.isNotEmpty()) listener?.onSuccess(reports)
            } catch (e: Exception) {
                listener?.onError(e)
            }
        }
    }

    // The split strategy when the config sets one and it applies; else the whole gathered
    // revenue once it reaches the base.
    private fun processRevenue(item: TaichiEventItem, eventList: TaichiEventList): List<TaichiEventItem> {
        val splitStart = eventList.split_start
        val splitDivide = eventList.split_divide
        val split = if (splitStart != null && splitDivide != null && splitDivide > 0) {
            SplitRevenueStrategy(splitStart, splitDivide).processRevenue(item)
        } else emptyList()
        if (split.isNotEmpty() || item.revenue < item.base!!) return split
        return listOf(item.copy(value = item.revenue)).also { item.revenue = 0.0 }
    }
}
