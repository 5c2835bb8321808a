package br.com.brarimex.vehicle.presentation.format.licenseplate.fr

import br.com.brarimex.vehicle.presentation.format.licenseplate.CountryLicensePlateFormatter

/**
 * France features the following license plate format:
 *   1. (current) AB-123-CD (2 letters + 3 digits + 2 letters)
 */
object FranceLicensePlateFormatter : CountryLicensePlateFormatter {
    /**
     * Slots 0-1 and 5-6 take letters and 2-4 take digits. take(7) counts rejected characters too.
     */
    override fun format(input: String): String = input.uppercase()
        .filter { it.isLetterOrDigit() }
        .take(7)
        .fold(StringBuilder()) { acc: StringBuilder, c: Char ->
            when (acc.length) {
                in 0..1,
                in 5..6, -> if (c in 'A'..'Z') acc.append(c)
                in 2..4 -> if (c in '0'..'9') acc.append(c)
                else -> Unit
            }
            acc
        }
        .toString()
        .let { input ->
            when {
                input.length <= 2 -> input
                // Each dash appears as soon as its next group starts, e.g. AB1 -> AB-1 and AB123C
                // -> AB-123-C.
                input.length <= 5 -> "${input.take(2)}-${input.drop(2)}"
                else -> "${input.take(2)}-${input.substring(2, 5)}-${input.drop(5)}"
            }
        }
}
