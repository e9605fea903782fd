/*
 * Request body holding a refresh token and grant type, with snake_case JSON names for Moshi.
 */
package app.galvitia.widget.model

import com.squareup.moshi.Json

data class TokenRequest(
    @Json(name = "refresh_token") val refreshToken: String,
    @Json(name = "grant_type") val grantType: String
)
