/*
 * Forwards each leveled log call to one shared remote uploader, gated by that level's flag in the
 * current settings snapshot. Calls made before initialize are dropped, not buffered.
 */
package br.com.brarimex.vehicle.infrastructure.logging

import android.content.Context
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps logging decisions in one small place.
 */
object VehicleLogger {
    private val settings = AtomicReference(LogLevelSettings())
    private val remoteLogApi = AtomicReference<RemoteLogApi?>(null)

    fun initialize(context: Context) {
        // Only the first call installs an uploader, so later initialize calls keep the original;
        // the application context is stored so no shorter-lived context is held.
        remoteLogApi.compareAndSet(null, RemoteLogApi(context.applicationContext))
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        if (settings.get().debug) {
            report("debug", tag, message, throwable)
        }
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (settings.get().error) {
            report("error", tag, message, throwable)
        }
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        if (settings.get().info) {
            report("info", tag, message, throwable)
        }
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        if (settings.get().warn) {
            report("warn", tag, message, throwable)
        }
    }

    fun sync(tag: String, message: String, throwable: Throwable? = null) {
        if (settings.get().sync) {
            report("sync", tag, message, throwable)
        }
    }

    private fun report(level: String, tag: String, message: String, throwable: Throwable?) {
        // The level string becomes the last path segment of the upload endpoint.
        remoteLogApi.get()?.enqueue(level, tag, message, throwable)
    }
}
