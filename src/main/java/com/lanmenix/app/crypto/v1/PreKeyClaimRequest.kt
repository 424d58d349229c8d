/*
 * Carries a recipient user ID and device ID, serialized under the snake_case keys
 * recipient_user_id and recipient_device_id.
 */
package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreKeyClaimRequest(
    @SerialName("recipient_user_id") val recipientUserId: String,
    @SerialName("recipient_device_id") val recipientDeviceId: String
)
