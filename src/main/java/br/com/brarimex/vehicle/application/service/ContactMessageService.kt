package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.repository.ContactMessageRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Application service for support/contact messages.
 *
 * Validation lives in the application layer and the storage behavior stays in the repository.
 */
class ContactMessageService(private val messages: ContactMessageRepository) {
    /**
     * Validates and stores one support or contact message.
     *
     * @param name Sender name entered by the user.
     * @param email Sender email entered by the user.
     * @param subject Short subject for the message.
     * @param message Message body.
     * @return The inserted row id.
     */
    fun submit(name: String, email: String, subject: String, message: String): Long {
        // The blank checks run on the raw input, so whitespace-only values are rejected. This
        // means name, subject and message are never empty once they are trimmed and stored.
        require(name.isNotBlank()) { "Enter your name." }
        require(EmailValidator.isValid(email)) { "Enter a valid email address." }
        require(subject.isNotBlank()) { "Enter a subject." }
        require(message.isNotBlank()) { "Enter a message." }

        return messages.insertContactMessage(
            name = name.trim(),
            email = email.trim(),
            subject = subject.trim(),
            message = message.trim(),
            submittedAt = timestampNow(),
        )
    }

    /**
     * Produces a UTC timestamp for the stored message.
     */
    private fun timestampNow(): String {
        // A new formatter is built on every call. Locale.US keeps the digits ASCII. The literal
        // 'Z' is only correct because the time zone is set to UTC on the next line.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
    }
}
