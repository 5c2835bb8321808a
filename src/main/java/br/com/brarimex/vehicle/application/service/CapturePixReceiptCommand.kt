/*
 * Input for capturing one Pix notification: its bank, raw text, epoch-millis time, source key and
 * chosen car.
 */
package br.com.brarimex.vehicle.application.service

import br.com.brarimex.vehicle.domain.model.PixBank

data class CapturePixReceiptCommand(
    val bank: PixBank,
    val notificationText: String,
    val timestamp: Long,
    val sourceKey: String,
    val activeCarId: Long?,
)
