/*
 * Submitted contact message holding the sender's details, subject, body and submission time as
 * text.
 */
package br.com.brarimex.vehicle.domain.model

data class ContactMessage(
    val id: Long,
    val name: String,
    val email: String,
    val subject: String,
    val message: String,
    val submittedAt: String
)
