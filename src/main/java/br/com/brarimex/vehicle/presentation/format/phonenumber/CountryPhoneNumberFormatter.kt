package br.com.brarimex.vehicle.presentation.format.phonenumber

import androidx.compose.ui.text.input.TextFieldValue

/** Formats phone-number input for one country while preserving a sensible cursor position. */
internal interface CountryPhoneNumberFormatter {
    /** Formats [input] and places the cursor in the formatted text. */
    fun format(input: TextFieldValue): TextFieldValue
}
