package br.com.brarimex.vehicle.domain.model

// Immutable value carrier for a Pix receipt
data class PixReceipt(
    val senderName: String,
    val amount: Double
)
