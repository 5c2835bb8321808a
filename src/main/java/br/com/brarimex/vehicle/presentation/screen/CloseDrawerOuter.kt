/*
 * Suspends until the given drawer finishes closing, letting callers act afterward.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.material3.DrawerState

internal class CloseDrawerOuter(
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() = drawerState.close()
}
