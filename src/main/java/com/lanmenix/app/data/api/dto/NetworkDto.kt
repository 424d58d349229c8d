/*
 * Holds one network entry read or written by kotlinx.serialization, mapping snake_case JSON keys
 * onto properties, plus a fixed sample entry.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NetworkDto(
    @SerialName("network_id") val networkId: String,
    @SerialName("network_name") val networkName: String,
    @SerialName("organization_name") val organizationName: String,
    @SerialName("server_url") val serverUrl: String,
    val status: String,
    val tls: Boolean,
) {
    companion object {
        /**
         * The companion creates this sample once, with constant fields.
         */
        val Demo = NetworkDto(
            networkId = "demo",
            networkName = "Demo Network",
            organizationName = "Sample Org Demo",
            serverUrl = "https://demo.sample-org.example",
            status = "active",
            tls = true,
        )
    }
}
