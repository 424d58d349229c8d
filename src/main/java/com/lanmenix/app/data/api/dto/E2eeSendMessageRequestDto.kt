/*
 * Request body that sends one end-to-end encrypted message from a sender device as JSON.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three fields are required, and both ids are written under snake_case JSON keys.
 */
@Serializable
data class E2eeSendMessageRequestDto(
    @SerialName("sender_device_id") val senderDeviceId: String,
    @SerialName("client_message_id") val clientMessageId: String,
    val deliveries: List<E2eeDeliveryRequestDto>,
)
