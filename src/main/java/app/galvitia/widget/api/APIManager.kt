/*
 * Wraps the Retrofit service with token handling. Each public call first runs fetchTokens, which
 * loads tokens through SessionManager and refreshes them when expired. It then builds the
 * Authorization header from tokenType and accessToken. fetchSchedules returns the raw Response so
 * callers can read its status code, while sendDone returns only a successful body.
 */
package app.galvitia.widget.api

import android.content.Context
import app.galvitia.widget.model.CleanReponse
import app.galvitia.widget.model.Schedule
import app.galvitia.widget.model.TokenRequest
import app.galvitia.widget.model.TokenResponse
import java.io.IOException

class APIManager(
    private val sessionManager: SessionManager
) {
    private val httpClient = HTTPClient()

    /**
     * Returns the stored tokens, refreshing them first if the access token has expired. Returns
     * null when nothing is stored or the refresh is refused.
     */
    private fun fetchTokens(context: Context): TokenResponse? {
        val token = sessionManager.initializeTokens(context) ?: return null
        if (sessionManager.isAccessTokenExpired(token)) {
            // The refresh reuses the login endpoint with grant type "refresh_token" and runs
            // synchronously. An IOException thrown here reaches the caller of fetchTokens.
            val refreshedResponse = httpClient.apiService.login(TokenRequest(token.refreshToken, "refresh_token")).execute()
            if (refreshedResponse.body() != null) {
                sessionManager.saveAuthToken(context, refreshedResponse.body()!!)
                return refreshedResponse.body()!!
            } else {
                // When the refresh is refused, the stored tokens are deleted, so later calls
                // return null until tokens are saved again.
                sessionManager.deleteAuthTokens(context)
                return null
            }
        }

        return token
    }

    fun fetchSchedules(
        context: Context,
    ): retrofit2.Response<Schedule>? {
        val tokens = fetchTokens(context) ?: return null
        // For example, tokenType "Bearer" and accessToken "abc" give "Bearer abc".
        val authorization = "${tokens.tokenType} ${tokens.accessToken}"

        // Nothing is caught here, so IO failures propagate to the caller. A non-2xx response is
        // still returned.
        return httpClient.apiService.fetchSchedules(authorization).execute()
    }

    fun sendDone(
        context: Context,
        itemId: String?,
    ): CleanReponse? {
        // A null or empty id returns null without any network call.
        if (itemId == null || itemId.isEmpty()) {
            return null
        }
        return try {
            val tokens = fetchTokens(context) ?: return null
            val authorization = "${tokens.tokenType} ${tokens.accessToken}"
            val response = httpClient.apiService.setClean(authorization, itemId).execute()
            // A non-2xx status gives the same null as missing tokens or an IO failure.
            if (!response.isSuccessful) {
                return null
            }
            response.body()
        } catch (_: IOException) {
            null
        }
    }
}
