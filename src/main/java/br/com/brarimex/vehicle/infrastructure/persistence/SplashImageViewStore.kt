package br.com.brarimex.vehicle.infrastructure.persistence

import android.content.Context
import br.com.brarimex.vehicle.domain.service.SplashImageRotationPolicy

/**
 * Keeps how often each splash image was shown, one count per key, in its own preferences file,
 * and lets SplashImageRotationPolicy pick the next one.
 */
class SplashImageViewStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun nextImage(keys: List<String>): String {
        val rotation = SplashImageRotationPolicy.selectNext(
            imageKeys = keys,
            currentViewCounts = keys.filter(preferences::contains).associateWith { preferences.getInt(it, 0) },
        )
        // Keys no longer offered are dropped, so the file holds the current images only.
        preferences.edit().clear().apply {
            rotation.viewCounts.forEach { (key, count) -> putInt(key, count) }
        }.apply()
        return rotation.selectedImage
    }

    private companion object {
        const val PREFERENCES_NAME = "splash_image_views"
    }
}
