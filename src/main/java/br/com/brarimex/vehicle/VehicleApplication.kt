/*
 * Holds app-wide singletons: the trip tracking store is built eagerly, while the voice
 * announcement service and speed limit provider are each built once, on first access. On start,
 * logging is set up first, and then the voice service is initialized only if the preferences
 * enable it. On terminate, the voice service is shut down only if it was ever created.
 */
package br.com.brarimex.vehicle

import android.app.Application
import br.com.brarimex.vehicle.application.service.TripTrackingStateStore
import br.com.brarimex.vehicle.domain.port.SpeedLimitProvider
import br.com.brarimex.vehicle.infrastructure.audio.VoiceAnnouncementService
import br.com.brarimex.vehicle.infrastructure.logging.VehicleLogger
import br.com.brarimex.vehicle.infrastructure.network.VehicleApiSpeedLimitProvider
import br.com.brarimex.vehicle.infrastructure.persistence.VehiclePreferences

class VehicleApplication : Application() {

    val tripTrackingStateStore = TripTrackingStateStore()

    /**
     * SYNCHRONIZED gives one instance even when threads race on first access. Each lazy builds its
     * own VehiclePreferences.
     */
    private val voiceAnnouncementServiceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        VoiceAnnouncementService(this, VehiclePreferences(this))
    }

    private val speedLimitProviderLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        VehicleApiSpeedLimitProvider(VehiclePreferences(this))
    }

    val voiceAnnouncementService: VoiceAnnouncementService
        get() = voiceAnnouncementServiceLazy.value

    val speedLimitProvider: SpeedLimitProvider
        get() = speedLimitProviderLazy.value

    override fun onCreate() {
        super.onCreate()
        VehicleLogger.initialize(this)

        // Initialize voice announcement service
        // Initialized only when enabled; otherwise the service is built on first access.
        if (VehiclePreferences(this).hasEnabledVoiceAnnouncements()) {
            voiceAnnouncementService.initialize()
        }
    }

    override fun onTerminate() {
        // This checks the lazy itself; reading voiceAnnouncementService here would build the
        // service just to shut it down.
        if (voiceAnnouncementServiceLazy.isInitialized()) {
            voiceAnnouncementService.shutdown()
        }
        super.onTerminate()
    }
}
