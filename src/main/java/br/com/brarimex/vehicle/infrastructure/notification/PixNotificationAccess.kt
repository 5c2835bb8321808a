package br.com.brarimex.vehicle.infrastructure.notification

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat

/**
 * Notification access for the Pix listener: whether the user granted it, where to grant it, and
 * the rebind request that makes Android deliver notifications again after auto-entry is turned on.
 */
object PixNotificationAccess {
    fun isGranted(context: Context): Boolean =
        context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

    fun settingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

    /**
     * Only asks for a rebind while auto-entry is on and access is granted; otherwise there is
     * nothing to listen for.
     */
    fun requestRescan(context: Context, enabled: Boolean) {
        if (!enabled || !isGranted(context)) return
        NotificationListenerService.requestRebind(ComponentName(context, PixNotificationListenerService::class.java))
    }
}
