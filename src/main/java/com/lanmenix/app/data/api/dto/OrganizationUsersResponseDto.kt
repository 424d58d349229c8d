/*
 * Decodes a status and a user list, with an optional message; a missing results field becomes an
 * empty list.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationUsersResponseDto(
    val status: String,
    val results: List<OrganizationUserDto> = emptyList(),
    val message: String? = null
)
