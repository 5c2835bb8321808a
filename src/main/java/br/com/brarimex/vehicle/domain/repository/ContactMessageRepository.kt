/*
 * Storage contract that saves one contact message with its submission time and returns a Long.
 */
package br.com.brarimex.vehicle.domain.repository

interface ContactMessageRepository {
    fun insertContactMessage(
        name: String,
        email: String,
        subject: String,
        message: String,
        submittedAt: String,
    ): Long
}
