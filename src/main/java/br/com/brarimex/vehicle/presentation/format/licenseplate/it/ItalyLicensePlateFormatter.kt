package br.com.brarimex.vehicle.presentation.format.licenseplate.it

import br.com.brarimex.vehicle.presentation.format.licenseplate.CountryLicensePlateFormatter

internal object ItalyLicensePlateFormatter : CountryLicensePlateFormatter {

    /**
     * Formats input as `AA 000 AA`: two letters, a space, three digits,
     * a space, and two letters again.
     */
    override fun format(input: String): String {
        // Italian plates are uppercase letters plus digits only.
        val allowed = input.uppercase().filter { it.isLetterOrDigit() }.take(7)

        val typed = buildString {
            for (char in allowed) {
                // The slot depends on how many characters were already accepted, so a misplaced
                // character is dropped rather than shifted: "A1B" gives "AB".
                val accepted = when (length) {
                    0, 1 -> char in 'A'..'Z' // 0-1: registration area letters.
                    2, 3, 4 -> char in '0'..'9' // 2-4: middle block digits.
                    5, 6 -> char in 'A'..'Z' // 5-6: closing series letters.
                    else -> false
                }
                if (accepted) append(char)
            }
        }

        // A space is added only when a character follows it, so "AB" stays "AB" and "AB1" becomes
        // "AB 1".
        return buildString {
            typed.forEachIndexed { index, char ->
                // Space after the area letters (position 2) and after the middle block (position 5).
                if (index == 2 || index == 5) append(' ')
                append(char)
            }
        }
    }
}
