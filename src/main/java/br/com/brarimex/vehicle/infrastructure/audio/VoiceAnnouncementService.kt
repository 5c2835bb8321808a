/*
 * Speaks announcements through Android text-to-speech, with each category switched on or off by
 * VehiclePreferences. The engine is created lazily. A speak call made before the engine is ready
 * stores one PendingSpeech and starts creation; onInit then applies locale, pitch and rate and
 * plays the stored message. Once the engine is ready, calls speak at once with QUEUE_FLUSH and
 * resend locale and pitch only when they changed. All state is guarded by this object's monitor,
 * and shutdown clears it so the next speak or initialize builds a fresh engine.
 */
package br.com.brarimex.vehicle.infrastructure.audio

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.core.os.ConfigurationCompat

import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.persistence.VOICE_TYPE_MAN
import br.com.brarimex.vehicle.infrastructure.persistence.VOICE_TYPE_WOMAN
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences
import br.com.brarimex.vehicle.infrastructure.persistence.VoiceAnnouncementCategory

import java.util.Locale

class VoiceAnnouncementService(
    context: Context,
    private val preferences: VehiclePreferences
) : TextToSpeech.OnInitListener {
    /**
     * The application context is kept so the long-lived engine does not hold on to the caller's
     * context.
     */
    private val appContext = context.applicationContext

    private var engine: TextToSpeech? = null
    private var isReady = false
    /**
     * Only the latest request made while the engine initializes is kept, because a newer call
     * overwrites it.
     */
    private var pendingSpeech: PendingSpeech? = null
    /**
     * appliedLocale and appliedVoiceType cache what was last sent to the engine so that unchanged
     * settings are skipped; shutdown resets both.
     */
    private var appliedLocale: Locale? = null
    private var appliedVoiceType: String? = null

    @Synchronized
    fun initialize() {
        // Creation is skipped here when hasEnabledVoiceAnnouncements is false, but a later speak
        // can still create the engine.
        if (!preferences.hasEnabledVoiceAnnouncements()) return
        initializeEngine()
    }

    @Synchronized
    fun speak(message: String, category: VoiceAnnouncementCategory) {
        speak(
            message = message,
            category = category,
            localeOverride = null
        )
    }

    @Synchronized
    fun speakInBrazilianPortuguese(
        message: String,
        category: VoiceAnnouncementCategory
    ) {
        speak(
            message = message,
            category = category,
            localeOverride = BRAZILIAN_PORTUGUESE
        )
    }

    @Synchronized
    private fun speak(
        message: String,
        category: VoiceAnnouncementCategory,
        localeOverride: Locale?
    ) {
        // Blank text or a disabled category returns without touching or creating the engine.
        if (message.isBlank() || !preferences.isVoiceAnnouncementEnabled(category)) return

        val currentEngine = engine
        if (currentEngine != null && isReady) {
            speakNow(currentEngine, message, category, localeOverride)
        } else {
            // If an engine is still initializing, initializeEngine returns at once, so this
            // request simply replaces the earlier pending one.
            pendingSpeech = PendingSpeech(message, category, localeOverride)
            initializeEngine()
        }
    }

    override fun onInit(status: Int) {
        synchronized(this) {
            // A callback arriving after shutdown finds engine null and is ignored.
            val currentEngine = engine ?: return
            if (status != TextToSpeech.SUCCESS) {
                VehicleLogger.w(TAG, "Could not initialize voice announcements")
                pendingSpeech = null
                currentEngine.shutdown()
                engine = null
                return
            }

            // The device locale, not the pending override, is checked here, so an unsupported
            // device locale discards the engine and the pending message even when that message
            // asked for pt-BR.
            if (!applyVoicePreferences(currentEngine, localeOverride = null)) {
                pendingSpeech = null
                currentEngine.shutdown()
                engine = null
                return
            }

            isReady = true
            val queuedSpeech = pendingSpeech
            pendingSpeech = null
            // The category is checked again because its preference may have changed during
            // initialization.
            if (queuedSpeech != null &&
                preferences.isVoiceAnnouncementEnabled(queuedSpeech.category)
            ) {
                speakNow(
                    currentEngine,
                    queuedSpeech.message,
                    queuedSpeech.category,
                    queuedSpeech.localeOverride
                )
            }
        }
    }

    @Synchronized
    fun shutdown() {
        pendingSpeech = null
        isReady = false
        // Clearing the caches forces the next engine to receive locale and pitch again.
        appliedLocale = null
        appliedVoiceType = null
        engine?.stop()
        engine?.shutdown()
        engine = null
    }

    private fun initializeEngine() {
        // Prevents a second engine while one exists or is still waiting for onInit.
        if (engine != null) return

        try {
            // The service registers itself as listener, so the result arrives later through
            // onInit.
            engine = TextToSpeech(appContext, this)
        } catch (exception: RuntimeException) {
            // Engine stays null, so the next speak retries creation.
            pendingSpeech = null
            VehicleLogger.w(TAG, "Could not create voice announcements", exception)
        }
    }

    private fun speakNow(
        currentEngine: TextToSpeech,
        message: String,
        category: VoiceAnnouncementCategory,
        localeOverride: Locale?
    ) {
        if (!preferences.isVoiceAnnouncementEnabled(category)) return
        if (!applyVoicePreferences(currentEngine, localeOverride)) return

        // QUEUE_FLUSH cuts off whatever is currently playing, and the nanoTime suffix gives each
        // utterance its own id.
        val result = currentEngine.speak(
            message,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "VehicleVoice-${System.nanoTime()}"
        )
        if (result == TextToSpeech.ERROR) {
            VehicleLogger.w(TAG, "Could not speak a voice announcement")
        }
    }

    private fun applyVoicePreferences(
        currentEngine: TextToSpeech,
        localeOverride: Locale?
    ): Boolean {
        // The override wins, then the first app configuration locale, then the JVM default. For
        // example, speakInBrazilianPortuguese on an English device sets pt-BR, and the next plain
        // speak differs from appliedLocale and switches back to English.
        val locale = localeOverride
            ?: ConfigurationCompat.getLocales(appContext.resources.configuration).get(0)
            ?: Locale.getDefault()

        if (locale != appliedLocale) {
            when (currentEngine.setLanguage(locale)) {
                TextToSpeech.LANG_NOT_SUPPORTED,
                TextToSpeech.LANG_MISSING_DATA -> {
                    VehicleLogger.w(
                        TAG,
                        "The text-to-speech engine does not support ${locale.toLanguageTag()}"
                    )
                    // This utterance is dropped, but appliedLocale keeps its old value so the next
                    // call tries setLanguage again.
                    return false
                }
                else -> {
                    appliedLocale = locale
                }
            }
        }

        val voiceType = preferences.getVoiceType()
        if (voiceType != appliedVoiceType) {
            // A null or unknown voice type gets the same 1.15 pitch as the woman voice; 1.0 is the
            // engine's normal pitch.
            val pitch = when (voiceType) {
                VOICE_TYPE_MAN -> 0.85f
                VOICE_TYPE_WOMAN -> 1.15f
                else -> 1.15f
            }
            val pitchResult = currentEngine.setPitch(pitch)
            if (pitchResult == TextToSpeech.ERROR) {
                VehicleLogger.w(TAG, "Could not apply the selected voice pitch")
            }
            // The type is recorded even if setPitch failed, so a failed pitch is not retried until
            // the type changes.
            appliedVoiceType = voiceType
        }

        // Unlike locale and pitch, the rate is resent on every call.
        val rateResult = currentEngine.setSpeechRate(VOICE_SPEECH_RATE)
        if (rateResult == TextToSpeech.ERROR) {
            VehicleLogger.w(TAG, "Could not apply the voice speech rate")
        }

        return true
    }

    /**
     * Snapshot of a speak request made before the engine was ready, replayed once by onInit.
     */
    private data class PendingSpeech(
        val message: String,
        val category: VoiceAnnouncementCategory,
        val localeOverride: Locale?
    )

    private companion object {
        const val VOICE_SPEECH_RATE = 1.1f
        val BRAZILIAN_PORTUGUESE: Locale =
            Locale.forLanguageTag("pt-BR")
        const val TAG = "VehicleVoice"
    }
}
