/*
 * Access and refresh token pair; JSON keys match the property names.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthSessionDto(val accessToken: String, val refreshToken: String)
