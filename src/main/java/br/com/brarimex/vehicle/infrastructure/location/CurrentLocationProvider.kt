/*
 * Resolves one device location as a suspending call on a Context. It fails with SecurityException
 * when neither fine nor coarse permission is granted, and with IllegalStateException when no
 * provider is enabled or no fix arrives. After choosing a provider, it uses getCurrentLocation
 * with a CancellationSignal on Android 11 and later. On older versions it registers a one-shot
 * listener on the main looper instead. In both paths, coroutine cancellation also cancels the
 * platform request.
 */
package br.com.brarimex.vehicle.infrastructure.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun Context.getCurrentLocationOnce(): Location = suspendCancellableCoroutine { continuation ->
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val hasFineLocation = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val hasCoarseLocation = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    if (!hasFineLocation && !hasCoarseLocation) {
        continuation.resumeWithException(SecurityException("Location permission is not granted."))
        return@suspendCancellableCoroutine
    }

    val preferredProvider = if (hasFineLocation) {
        LocationManager.GPS_PROVIDER
    } else {
        LocationManager.NETWORK_PROVIDER
    }
    // The preferred provider is tried first, then network, then GPS, and distinct drops the
    // repeat. With fine permission the order is GPS then network; with only coarse it is network
    // then GPS. An IllegalArgumentException from isProviderEnabled counts as the provider being
    // disabled.
    val provider = sequenceOf(preferredProvider, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        .distinct()
        .firstOrNull { candidate ->
            try {
                locationManager.isProviderEnabled(candidate)
            } catch (_: IllegalArgumentException) {
                false
            }
        }

    if (provider == null) {
        continuation.resumeWithException(IllegalStateException("Turn on location services and try again."))
        return@suspendCancellableCoroutine
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val cancellationSignal = CancellationSignal()
        // Cancelling the coroutine cancels the platform request, so the consumer is not left
        // registered.
        continuation.invokeOnCancellation { cancellationSignal.cancel() }
        locationManager.getCurrentLocation(
            provider,
            cancellationSignal,
            Executor { command -> command.run() },
            Consumer { location ->
                if (!continuation.isActive) return@Consumer
                // The preceding active check ignores a result that arrives after cancellation. A
                // null location means no fix could be produced, so it becomes an error instead of
                // a resume.
                if (location != null) {
                    continuation.resume(location)
                } else {
                    continuation.resumeWithException(
                        IllegalStateException("Could not get a location fix. Check GPS and try again."),
                    )
                }
            },
        )
    } else {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // The check ignores a delivery that arrives after the coroutine is already
                // cancelled or resumed.
                if (continuation.isActive) {
                    continuation.resume(location)
                }
            }

            @Deprecated("Deprecated in Android")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            // Turning the provider off while waiting ends the request with the same error as
            // having no enabled provider. The listener is unregistered first.
            override fun onProviderDisabled(provider: String) {
                if (continuation.isActive) {
                    locationManager.removeUpdates(this)
                    continuation.resumeWithException(
                        IllegalStateException("Turn on location services and try again."),
                    )
                }
            }
        }
        // Unregisters the listener if the coroutine is cancelled before a fix arrives.
        continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
    }
}
