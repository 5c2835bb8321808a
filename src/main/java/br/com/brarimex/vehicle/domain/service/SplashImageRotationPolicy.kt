/*
 * Shows the least-viewed splash image next and adds one to its count. The updated counts are
 * returned with the choice, and all counts go back to zero once every image reaches the threshold.
 */
package br.com.brarimex.vehicle.domain.service

import kotlin.collections.associateWith

object SplashImageRotationPolicy {
    private const val RESET_THRESHOLD = 10

    fun selectNext(
        imageKeys: List<String>,
        currentViewCounts: Map<String, Int>,
    ): SplashImageRotation {
        require(imageKeys.isNotEmpty()) {
            "At least one splash image is required."
        }
        require(imageKeys.distinct().size == imageKeys.size) {
            "Splash image keys must be unique."
        }

        // Keys missing from the map, or with negative counts, start at 0. Map keys not in
        // imageKeys are dropped.
        val viewCounts = imageKeys.associateWith { key ->
            currentViewCounts[key]?.coerceAtLeast(0) ?: 0
        }
        // Ties go to the earliest key. For example, counts a=2, b=1, c=1 select b.
        val leastViewedKey = imageKeys.first { key ->
            viewCounts.getValue(key) == viewCounts.values.min()
        }
        val nextCounts = viewCounts.toMutableMap()
        nextCounts[leastViewedKey] = nextCounts.getValue(leastViewedKey) + 1
        // Once every image has been shown enough times, the rotation starts over.
        val resetCounts = if (nextCounts.values.all { count -> count >= RESET_THRESHOLD }) {
            imageKeys.associateWith { 0 }
        } else {
            nextCounts
        }
        return SplashImageRotation(
            selectedImage = leastViewedKey,
            viewCounts = resetCounts,
        )
    }
}
