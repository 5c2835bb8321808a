package br.com.brarimex.vehicle.presentation.format.licenseplate.br

import br.com.brarimex.vehicle.presentation.format.licenseplate.CountryLicensePlateFormatter

/**
 * Brazil features the following license plate formats:
 *   1. Historical (pre-Mercosul license plate standardization) - AAA-1234 (3 letters + 4 digits)
 *   2. Mercosul (Mercosur) license plate - ABC1D23 (3 letters + 1 digit + 1 letter + 2 digits)
 */
object BrazilLicensePlateFormatter : CountryLicensePlateFormatter {

    override fun format(input: String): String {
        val stringBuilder = StringBuilder()

        input.uppercase().forEach { c ->
            if (stringBuilder.length < 7) {
                // The current length picks which characters are accepted. Slot 4 takes a letter or
                // a digit, so both plate formats fit. Rejected characters are skipped, not padded.
                when (stringBuilder.length) {
                    in 0..2 -> if (c in 'A'..'Z') stringBuilder.append(c)
                    3 -> if (c in '0'..'9') stringBuilder.append(c)
                    4 -> if (c in 'A'..'Z' || c in '0'..'9') stringBuilder.append(c)
                    else -> if (c in '0'..'9') stringBuilder.append(c)
                }
            }
        }

        // A dash is added only when slot 4 holds a digit, e.g. ABC1234 -> ABC-1234, while ABC1D23
        // stays unchanged.
        return stringBuilder.toString()
            .let { plate ->
                when {
                    // only "inject" the separator for the historical format AAA-1234
                    plate.length >= 5 && plate[4].isDigit() -> "${plate.take(3)}-${plate.drop(3)}"
                    else -> plate
                }
            }
    }
}
