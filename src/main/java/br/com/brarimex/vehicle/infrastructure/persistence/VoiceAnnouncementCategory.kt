/*
 * Names each kind of voice announcement and the SharedPreferences key for its on/off switch, which
 * VehiclePreferences reads as enabled when the key is missing.
 */
package br.com.brarimex.vehicle.infrastructure.persistence

enum class VoiceAnnouncementCategory(
    val preferenceKey: String,
) {
    TRIP("VoiceEnabledTrip"),
    FUEL("VoiceEnabledFuel"),
    EXPENSE("VoiceEnabledExpense"),
    OIL_CHANGE("VoiceEnabledOilChange"),
    CASH_PAYMENT("VoiceEnabledCashPayment"),
    CAR("VoiceEnabledCar"),
    CONTACT("VoiceEnabledContact"),
    SUGGESTION("VoiceEnabledSuggestion"),
    ACCOUNT_REGISTRATION("VoiceEnabledAccountRegistration"),
}
