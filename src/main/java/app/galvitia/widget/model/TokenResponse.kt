package app.galvitia.widget.model

import com.squareup.moshi.Json

/**
 * OAuth tokens, stored as they come on the wire. createdAt and expiresIn are in seconds.
 */
data class TokenResponse(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "refresh_token") val refreshToken: String,
    @Json(name = "token_type") val tokenType: String,
    @Json(name = "created_at") val createdAt: Long,
    @Json(name = "expires_in") val expiresIn: Long
)
