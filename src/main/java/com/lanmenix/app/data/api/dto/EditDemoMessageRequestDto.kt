/*
 * Serializable request body with one required field, text, sent under the JSON key text.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class EditDemoMessageRequestDto(
    val text: String
)
