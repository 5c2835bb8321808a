/*
 * Result value pairing the image chosen for the splash screen with a count per image key.
 */
package br.com.brarimex.vehicle.domain.service

data class SplashImageRotation(
    val selectedImage: String,
    val viewCounts: Map<String, Int>,
)
