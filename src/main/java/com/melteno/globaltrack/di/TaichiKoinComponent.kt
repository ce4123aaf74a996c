/*
 * Keeps a private Koin container for GlobalTrack, so its components resolve from it instead of the
 * app's Koin. start builds the container for one Application. It registers a shared IO scope, a
 * DataStore-backed event repository, a statistics repository, one revenue flow and the use cases
 * and core built on it. Subclasses of TaichiKoinComponent then inject from it through getKoin. Any
 * resolution before start throws.
 */
package com.melteno.globaltrack.di

import android.app.Application
import com.melteno.common.global.model.statistics.Country
import com.melteno.common.model.factory.DataStoreFactory
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.globaltrack.TaichiCore
import com.melteno.globaltrack.TaichiCoreImp
import com.melteno.globaltrack.usecase.common.GetTimeWindowUsecase
import com.melteno.globaltrack.usecase.taichi.GetTaichiRevenueUpdatedUsecase
import com.melteno.globaltrack.usecase.taichi.UpdateTaichiRevenueUsecase
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** Resolves from GlobalTrack's own Koin context. */
abstract class TaichiKoinComponent : KoinComponent {
    /**
     * Overriding getKoin sends every get and inject in a subclass to the private container.
     */
    override fun getKoin(): Koin = TaichiKoinContext.koin

    /** The device's country. */
    fun countryInitializer(): Country = Country.of(Locale.getDefault().country)
}

/**
 * GlobalTrack's Koin context, kept apart from the app's and ToolKit's; started once by GlobalTrack.init.
 */
object TaichiKoinContext {
    private var koinApplication: KoinApplication? = null
    private var application: Application? = null

    /**
     * checkNotNull throws IllegalStateException until start has run.
     */
    val koin: Koin
        get() = checkNotNull(koinApplication) { "GlobalTrack is not initialised" }.koin

    /** A new Application (a new start of the app) gets a new context; the old one's work stops. */
    @Synchronized
    fun start(application: Application) {
        // Passing the same Application again does nothing, so repeated init calls keep the
        // existing singletons.
        if (this.application === application) return
        // The scope is cancelled before close so coroutines launched from the old container stop
        // instead of outliving it.
        koinApplication?.koin?.get<CoroutineScope>()?.cancel()
        koinApplication?.close()
        this.application = application
        koinApplication = koinApplication {
            androidContext(application)
            modules(module {
                single {
                    // SupervisorJob keeps one failed child from cancelling its siblings. The
                    // handler prints uncaught errors instead of letting them crash the process.
                    CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> e.printStackTrace() })
                }
                single { TaichiEventRepository(DataStoreFactory.create(androidContext(), Dispatchers.IO, "taichi_preferences.preferences_pb")) }
                single { TaichiStatisticsRepository() }
                // Named so the getter and updater use cases share one flow. Extra capacity 64 lets
                // tryEmit succeed while up to 64 values wait for slow collectors. With no
                // collector, values are dropped.
                single(named("revenueUpdated")) { MutableSharedFlow<Double>(extraBufferCapacity = 64) }
                single { GetTaichiRevenueUpdatedUsecase(get(named("revenueUpdated"))) }
                single { UpdateTaichiRevenueUsecase(get(named("revenueUpdated"))) }
                single { GetTimeWindowUsecase() }
                single<TaichiCore> { TaichiCoreImp() }
            })
        }
    }
}
