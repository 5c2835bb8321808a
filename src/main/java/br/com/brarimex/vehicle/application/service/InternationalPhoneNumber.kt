/*
 * Builds a list of dialing codes from libphonenumber region data, sorted by country name, and
 * turns user phone input into a +digits string, returning null on rejection. The regional
 * normalize accepts only input without a leading + and uses libphonenumber's validity check before
 * E.164 formatting. The single-argument normalize accepts only +-prefixed input and applies a
 * local length and character check. Each isValid reports whether its matching normalize returned
 * non-null.
 */
package br.com.brarimex.vehicle.application.service

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * Provides dependency-backed international phone support lists and normalization.
 */
object InternationalPhoneNumber {
    fun supportedDialingCodes(locale: Locale = Locale.getDefault()): List<PhoneDialingCode> {
        val phoneUtil = PhoneNumberUtil.getInstance()
        return phoneUtil.supportedRegions.asSequence()
            .filter { it.length == 2 }
            .mapNotNull { regionCode ->
                val callingCode = phoneUtil.getCountryCodeForRegion(regionCode)
                // Regions with no calling code are dropped from the list.
                if (callingCode <= 0) return@mapNotNull null
                val countryName = Locale.Builder().setRegion(regionCode).build().getDisplayCountry(locale)
                PhoneDialingCode(regionCode, callingCode, countryName)
            }
            .sortedBy { it.countryName }
            .toList()
    }

    fun normalize(phone: String, regionCode: String): String? {
        val input = phone.trim()
        // Input that starts with + belongs to the single-argument overload, so this overload
        // returns null for it.
        if (input.isEmpty() || input.startsWith("+")) {
            return null
        }

        return try {
            val phoneUtil = PhoneNumberUtil.getInstance()
            val parsed = phoneUtil.parse(input, regionCode.uppercase())
            if (phoneUtil.isValidNumber(parsed)) {
                phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
            } else {
                null
            }
        } catch (_: NumberParseException) {
            null
        }
    }

    fun normalize(phone: String): String? {
        val input = phone.trim()
        if (!input.startsWith("+")) return null

        val digits = input.drop(1).filter { it in '0'..'9' }
        // E.164 limits numbers to 15 digits and no country code starts with 0; the 8-digit minimum
        // is a rule of this code.
        if (digits.length !in 8..15 || digits.firstOrNull() == '0') return null

        val allowedVisualSeparators = " -()."
        if (input.drop(1).any { it !in '0'..'9' && it !in allowedVisualSeparators }) return null

        return "+$digits"
    }

    fun isValid(phone: String): Boolean = normalize(phone) != null

    fun isValid(phone: String, regionCode: String): Boolean = normalize(phone, regionCode) != null
}
