/*
 * Serializable request body that addresses one recipient user and device and carries an envelope.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The envelope is encoded as a plain string value, not as a nested JSON object.
 */
@Serializable
data class E2eeDeliveryRequestDto(
    @SerialName("recipient_user_id") val recipientUserId: String,
    @SerialName("recipient_device_id") val recipientDeviceId: String,
    @SerialName("envelope_json") val envelopeJson: String,
)
