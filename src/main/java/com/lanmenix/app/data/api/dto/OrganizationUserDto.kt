package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user_id and username are required; absent department, job title or registration fields decode as null,
 * absent active_devices as 0.
 */
@Serializable
data class OrganizationUserDto(
    @SerialName("user_id")
    val userId: String,

    val username: String,

    val department: String? = null,

    @SerialName("job_title")
    val jobTitle: String? = null,

    @SerialName("active_devices")
    val activeDevices: Int = 0,

    @SerialName("registration_date")
    val registrationDate: String? = null,

    @SerialName("registration_id")
    val registrationId: Int? = null
)
