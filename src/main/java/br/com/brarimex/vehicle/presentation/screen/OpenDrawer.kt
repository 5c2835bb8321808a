/*
 * Opens the drawer, suspending until the opening animation completes.
 */
package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.material3.DrawerState

internal class OpenDrawer(
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() = drawerState.open()
}
