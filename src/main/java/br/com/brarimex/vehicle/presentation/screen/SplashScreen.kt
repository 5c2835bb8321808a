/*
 * Shows one full-screen splash picture from a fixed set of drawables, letting SplashImageViewStore
 * pick the key and keeping the resulting drawable id in saveable state so the same picture stays
 * on screen.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import br.com.brarimex.vehicle.R
import br.com.brarimex.vehicle.infrastructure.persistence.SplashImageViewStore
import br.com.brarimex.vehicle.ui.theme.loginBackground

/**
 * Key-to-drawable pairs; only the keys reach the store, so each key must be unique and any key the
 * store returns must appear here.
 */
private val splashImages = listOf(
    "splash_truck" to R.drawable.splash_truck,
    "vehicle_login" to R.drawable.vehicle_login,
    "truck_cropped" to R.drawable.truck_cropped,
    "splash_pickup" to R.drawable.splash_pickup,
    "splash_bus" to R.drawable.splash_bus,
)

@Composable
fun SplashScreen() {
    val context = LocalContext.current
    // The store picks the next image key; the choice survives recreation
    val selectedImage = rememberSaveable {
        val store = SplashImageViewStore(context)
        val selectedKey = store.nextImage(splashImages.map { it.first })
        // first throws NoSuchElementException if the returned key is not in this list.
        splashImages.first { it.first == selectedKey }.second
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBackground),
        contentAlignment = Alignment.Center
    ) {
        // Fit keeps the whole picture visible at its aspect ratio; any leftover area shows the
        // Box's loginBackground.
        Image(
            painter = painterResource(id = selectedImage),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}
