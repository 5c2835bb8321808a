package br.com.brarimex.vehicle.presentation.screen

import androidx.annotation.StringRes

/**
 * A titled group of home tabs shown in the sidebar.
 */
internal data class SidebarSection(
    @param:StringRes val titleRes: Int,
    val tabs: List<HomeTab>,
)
