/*
 * Stand-in for Google Play services' fused location provider, which never answers under the
 * Robolectric host. This shadow of LocationServices hands out a client that passes the platform
 * LocationManager's GPS fixes (which Robolectric can simulate) to the app's LocationCallback.
 */
package br.com.brarimex.vehicle.stubs

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val locationManager = context.applicationContext.getSystemService(LocationManager::class.java)!!
            val listeners = mutableMapOf<LocationCallback, LocationListener>()
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { _, method, args ->
                when (method.name) {
                    "requestLocationUpdates" -> {
                        val request = args[0] as LocationRequest
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { location: Location ->
                            callback.onLocationResult(LocationResult.create(listOf(location)))
                        }
                        listeners[callback] = listener
                        // Every request goes to the GPS provider with only its minimum interval
                        // and distance. The request's priority is ignored, unlike the fused
                        // provider, which picks its sources by it.
                        @Suppress("MissingPermission")
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            request.minUpdateIntervalMillis,
                            request.minUpdateDistanceMeters,
                            listener,
                            args[2] as Looper,
                        )
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> {
                        listeners.remove(args[0])?.let(locationManager::removeUpdates)
                        Tasks.forResult<Void>(null)
                    }
                    "hashCode" -> System.identityHashCode(listeners)
                    "equals" -> false
                    "toString" -> "FusedLocationProviderClient stand-in"
                    else -> throw UnsupportedOperationException("${method.name} is not part of the stand-in")
                }
            } as FusedLocationProviderClient
        }
    }
}
