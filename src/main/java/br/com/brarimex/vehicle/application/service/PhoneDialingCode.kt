/*
 * Holds one country's dialing entry and builds its display label, e.g. "Brazil (+55)".
 */
package br.com.brarimex.vehicle.application.service

data class PhoneDialingCode(
    val regionCode: String,
    val callingCode: Int,
    val countryName: String
) {
    val label: String
        get() = "$countryName (+$callingCode)"
}
