/*
 * On each posted notification, while Pix auto-entry is on, reads the title and the longest
 * available text and maps the posting package to a bank. It passes them with the active car id to
 * CapturePixReceiptUseCase. A repository and an archive store are opened and closed for each
 * notification. The result is archived by its class name and then acted on: a saved receipt is
 * announced by voice, a missing active car gets a notification and a spoken message, and
 * duplicates or unrecognised text stay silent. An exception from the use case is logged and ends
 * the call before anything is archived.
 */
package br.com.brarimex.vehicle.infrastructure.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.VehicleApplication
import br.com.brarimex.vehicle.application.service.CapturePixReceiptCommand
import br.com.brarimex.vehicle.application.service.CapturePixReceiptResult
import br.com.brarimex.vehicle.application.service.CapturePixReceiptUseCase
import br.com.brarimex.vehicle.application.service.CashPaymentService
import br.com.brarimex.vehicle.domain.model.PixBank
import br.com.brarimex.vehicle.infrastructure.audio.CashPaymentAnnouncement
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.NotificationArchiveStore
import br.com.brarimex.vehicle.infrastructure.persistence.SQLiteVehicleRepository
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory

/**
 * Turns a bank app's incoming-Pix notification into a cash payment on the active car while Pix
 * auto-entry is on. Everything it reads is kept in the notification archive.
 */
class PixNotificationListenerService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val preferences = VehiclePreferences(this)
        // Read on every notification, so turning auto-entry off takes effect at once without
        // rebinding.
        if (!preferences.isPixAutoEntryEnabled) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // The expanded text is preferred when the app sets one; otherwise the standard text is
        // used.
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()
        // Any other package maps to OTHER, and the use case decides whether its text is
        // recognised.
        val bank = when (sbn.packageName) {
            C6_PACKAGE -> PixBank.C6
            INTER_PACKAGE -> PixBank.INTER
            else -> PixBank.OTHER
        }
        val repository = SQLiteVehicleRepository(this)
        // Missing title or text is left out of the joined text: a null title and text "X" give
        // "X". The lambda builds the payment description from the sender name.
        val result = try {
            CapturePixReceiptUseCase(
                repository,
                CashPaymentService(repository, preferences),
            ) { sender -> getString(R.string.cash_payment_pix_description, sender) }.execute(
                CapturePixReceiptCommand(
                    bank = bank,
                    notificationText = listOfNotNull(title, text).joinToString("\n"),
                    timestamp = sbn.postTime,
                    sourceKey = sbn.key,
                    activeCarId = preferences.getActiveCarId(),
                )
            )
        } catch (exception: Exception) {
            VehicleLogger.e(TAG, "Could not record the Pix notification", exception)
            return
        } finally {
            // Closed on success and also on the early return after a failure.
            repository.close()
        }
        val archive = NotificationArchiveStore(this)
        try {
            // The result is stored as its simple class name, such as Saved or Duplicate.
            archive.archive(sbn.key, sbn.packageName, title, text, sbn.postTime, result::class.java.simpleName)
        } finally {
            // Closed even when the insert throws; that exception leaves the method, so no
            // announcement follows.
            archive.close()
        }
        // Requires the application object to be a VehicleApplication.
        val voice = (application as VehicleApplication).voiceAnnouncementService
        when (result) {
            is CapturePixReceiptResult.Saved -> voice.speakInBrazilianPortuguese(
                CashPaymentAnnouncement.message(result.receipt.senderName, result.receipt.amount),
                VoiceAnnouncementCategory.CASH_PAYMENT,
            )
            is CapturePixReceiptResult.MissingActiveVehicle -> {
                notifyMissingActiveVehicle()
                voice.speak(getString(R.string.pix_no_active_vehicle_speech), VoiceAnnouncementCategory.CASH_PAYMENT)
            }
            is CapturePixReceiptResult.Duplicate, is CapturePixReceiptResult.NotRecognized -> Unit
        }
    }

    private fun notifyMissingActiveVehicle() {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Channels exist from API 26; creating one again with its existing id and values changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.pix_notification_channel), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = getString(R.string.pix_notification_channel_description) }
            )
        }
        // The fixed id makes a later notice replace an earlier one instead of stacking, and
        // auto-cancel removes it when tapped.
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.pix_no_active_vehicle_title))
                .setContentText(getString(R.string.pix_no_active_vehicle_message))
                .setAutoCancel(true)
                .build()
        )
    }

    private companion object {
        const val TAG = "PixListener"
        const val C6_PACKAGE = "com.c6bank.app"
        const val INTER_PACKAGE = "br.com.intermedium"
        const val CHANNEL_ID = "pix"
        const val NOTIFICATION_ID = 6101
    }
}
