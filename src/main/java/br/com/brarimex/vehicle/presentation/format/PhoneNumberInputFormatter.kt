package br.com.brarimex.vehicle.presentation.format

import androidx.compose.ui.text.input.TextFieldValue
import br.com.brarimex.vehicle.presentation.format.phonenumber.LibPhoneNumberCountryFormatter

/**
 * This object is responsible for formatting phone number inputs.
 */
object PhoneNumberInputFormatter {

    /**
     * A new LibPhoneNumberCountryFormatter is built on every call, for the given region code.
     */
    fun format(input: TextFieldValue, regionCode: String): TextFieldValue =
        LibPhoneNumberCountryFormatter(regionCode).format(input)
}
