package br.com.brarimex.vehicle.application.service

/**
 * One address: a local part, an @ and a dotted domain whose last label has two letters or more.
 * Surrounding spaces are ignored.
 */
object EmailValidator {
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")

    fun isValid(email: String): Boolean = EMAIL.matches(email.trim())
}
