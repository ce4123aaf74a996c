package com.melteno.domain

import android.app.Application
import java.io.File

/**
 * A new start of the app: a new Application over a copy of the running one's files (the running
 * one's DataStores keep theirs open).
 */
class RestartedApp(app: Application) : Application() {
    private val dir = File(app.cacheDir, "restart-${System.nanoTime()}").also { app.filesDir.copyRecursively(it) }

    init {
        attachBaseContext(app)
    }

    override fun getFilesDir(): File = dir
}

fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
