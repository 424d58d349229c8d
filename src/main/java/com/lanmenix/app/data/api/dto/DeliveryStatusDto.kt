package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Delivery status: a [state] (defaults to ``sent``) with delivered, read and
 * recipient counts.
 */
@Serializable
data class DeliveryStatusDto(
    val state: String = "sent",
    @SerialName("delivered_count") val deliveredCount: Int = 0,
    @SerialName("read_count") val readCount: Int = 0,
    @SerialName("recipient_count") val recipientCount: Int = 0,
)
