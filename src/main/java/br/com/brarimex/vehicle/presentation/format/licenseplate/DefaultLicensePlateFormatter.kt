package br.com.brarimex.vehicle.presentation.format.licenseplate

/**
 * The default formatter: keeps up to 10 uppercased letters or digits.
 */
object DefaultLicensePlateFormatter : CountryLicensePlateFormatter {
    /**
     * Filtering runs before take(10), so separators never count toward the limit.
     */
    override fun format(input: String): String = input.uppercase()
        .filter { it.isLetterOrDigit() }
        .take(10)
}
