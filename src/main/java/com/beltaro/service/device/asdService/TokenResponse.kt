/*
 * Gson model of the token endpoint's JSON reply, mapped by its snake_case keys.
 */
package com.beltaro.service.device.asdService

import com.google.gson.annotations.SerializedName

internal data class TokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_in") private val expiresIn: Long
) {
    override fun toString(): String {
        return "SsoResponse(accessToken=$accessToken, tokenType=$tokenType, expiresIn=$expiresIn)"
    }
}
