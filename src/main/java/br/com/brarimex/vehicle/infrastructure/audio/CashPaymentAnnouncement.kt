/*
 * Builds a spoken thank-you for a cash payment, with the amount formatted as Brazilian Portuguese
 * currency and the payer's name trimmed.
 */
package br.com.brarimex.vehicle.infrastructure.audio

import java.text.NumberFormat
import java.util.Locale

object CashPaymentAnnouncement {
    fun message(personName: String, amount: Double): String {
        require(personName.isNotBlank())
        // NaN, infinities, zero and negative amounts all throw IllegalArgumentException.
        require(amount.isFinite() && amount > 0.0)

        val formattedAmount = NumberFormat
            .getCurrencyInstance(brazilianPortuguese)
            .format(amount)

        return "Oh Meu! Caiu dinheiro. Thank You: ${personName.trim()}. " +
            "Este $formattedAmount vai ajudar a encher minha barriga sedenta de Fome."
    }

    private val brazilianPortuguese: Locale =
        Locale.forLanguageTag("pt-BR")
}
