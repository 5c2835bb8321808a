package br.com.brarimex.vehicle.presentation.screen

import androidx.compose.runtime.MutableState

// Read and write helpers for the delegated composable state values of SettingsScreen.

private fun getShowLocationCard(showLocationCard: MutableState<Boolean>): Boolean =
    showLocationCard.value

/**
 * These helpers take the state holder itself, not its value, so a write through one is seen by
 * every composable reading the same holder.
 */
private fun setShowLocationCard(showLocationCard: MutableState<Boolean>, value: Boolean) {
    showLocationCard.value = value
}

private fun getCountryMenuExpanded(countryMenuExpanded: MutableState<Boolean>): Boolean =
    countryMenuExpanded.value

private fun setCountryMenuExpanded(countryMenuExpanded: MutableState<Boolean>, value: Boolean) {
    countryMenuExpanded.value = value
}

private fun getSpeedUnitMenuExpanded(speedUnitMenuExpanded: MutableState<Boolean>): Boolean =
    speedUnitMenuExpanded.value

private fun setSpeedUnitMenuExpanded(speedUnitMenuExpanded: MutableState<Boolean>, value: Boolean) {
    speedUnitMenuExpanded.value = value
}

private fun getVoiceTypeMenuExpanded(voiceTypeMenuExpanded: MutableState<Boolean>): Boolean =
    voiceTypeMenuExpanded.value

private fun setVoiceTypeMenuExpanded(voiceTypeMenuExpanded: MutableState<Boolean>, value: Boolean) {
    voiceTypeMenuExpanded.value = value
}

private fun getLanguageMenuExpanded(languageMenuExpanded: MutableState<Boolean>): Boolean =
    languageMenuExpanded.value

private fun setLanguageMenuExpanded(languageMenuExpanded: MutableState<Boolean>, value: Boolean) {
    languageMenuExpanded.value = value
}

/**
 * Any string, including an empty one, is stored without checks.
 */
private fun getVoiceType(voiceType: MutableState<String>): String =
    voiceType.value

private fun setVoiceType(voiceType: MutableState<String>, value: String) {
    voiceType.value = value
}

private fun getVoiceEnabled(voiceEnabled: MutableState<Boolean>): Boolean =
    voiceEnabled.value

private fun setVoiceEnabled(voiceEnabled: MutableState<Boolean>, value: Boolean) {
    voiceEnabled.value = value
}

private fun getShowClearDataConfirmation(showClearDataConfirmation: MutableState<Boolean>): Boolean =
    showClearDataConfirmation.value

private fun setShowClearDataConfirmation(showClearDataConfirmation: MutableState<Boolean>, value: Boolean) {
    showClearDataConfirmation.value = value
}

/**
 * Reading value inside a composable subscribes that composable to later writes of this state.
 */
private fun getIsClearingLocalData(isClearingLocalData: MutableState<Boolean>): Boolean =
    isClearingLocalData.value

// Not private: also written from the screen's lambdas.
internal fun setIsClearingLocalData(isClearingLocalData: MutableState<Boolean>, value: Boolean) {
    // Writing value notifies Compose, so composables that read this state are scheduled for
    // recomposition.
    isClearingLocalData.value = value
}

private fun getClearDataResult(clearDataResult: MutableState<Int?>): Int? =
    clearDataResult.value

// Not private: also written from the screen's lambdas.
internal fun setClearDataResult(clearDataResult: MutableState<Int?>, value: Int?) {
    // Null is stored as given, so readers must handle a missing result as well as an Int.
    clearDataResult.value = value
}
