/*
 * Persists one TokenResponse as JSON under the key "tokens" in a private SharedPreferences file,
 * using Moshi with the reflection adapter in both directions. It also keeps the last loaded or
 * saved value in the tokens field. initializeTokens reads preferences again on every call instead
 * of returning that field.
 */
package app.galvitia.widget.api

import android.content.Context
import android.content.SharedPreferences
import app.galvitia.widget.model.TokenResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

public class SessionManager {
    // cached tokens
    private var tokens: TokenResponse? = null

    // Load tokens from shared preferences and cache them
    fun initializeTokens(context: Context): TokenResponse? {
        val sharedPreferences = getSharedPreferences(context)
        // When the key is missing, the method returns null and leaves the tokens field unchanged.
        val tokensString = sharedPreferences.getString("tokens", null)
        if (tokensString != null) {
            // Moshi's fromJson throws on malformed JSON, and that exception reaches the caller.
            tokens = deserializeTokens(tokensString)
            return tokens
        }

        return null
    }

    fun saveAuthToken(context: Context, tokens: TokenResponse?) {
        if (tokens == null) {
            // A null argument is ignored, so stored tokens stay as they are.
            return
        }

        val newToken = serializeTokens(tokens)
        val sharedPreferences = getSharedPreferences(context)
        val editor = sharedPreferences.edit()
        editor.putString("tokens", newToken)
        // apply() writes to disk asynchronously, but the field below is updated at once.
        editor.apply()
        this.tokens = tokens
    }

    // Delete the tokens from shared preferences and local cache
    fun deleteAuthTokens(context: Context) {
        val editor = getSharedPreferences(context).edit()
        editor.remove("tokens")
        editor.apply()
        this.tokens = null
    }

    fun isAccessTokenExpired(tokens: TokenResponse): Boolean {
        val timestamp = System.currentTimeMillis() / 1000L
        // The comparison assumes both fields are in seconds. For example, createdAt 1000 and
        // expiresIn 7200 give 8200: at 8200 the token is not yet expired because the test is
        // strict, and at 8201 it is expired.
        return (tokens.createdAt + tokens.expiresIn) < timestamp
    }

    // Serialize the data class TokenResponse to a string
    private fun serializeTokens(tokens: TokenResponse): String {
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        val jsonAdapter: JsonAdapter<TokenResponse> = moshi.adapter(
            TokenResponse::class.java
        )
        return jsonAdapter.toJson(tokens)
    }

    // Deserialize the string to a data class TokenResponse
    private fun deserializeTokens(tokens: String): TokenResponse? {
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        val jsonAdapter: JsonAdapter<TokenResponse> = moshi.adapter(
            TokenResponse::class.java
        )
        return jsonAdapter.fromJson(tokens)
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        // Every method uses this same file name, so reads, writes and deletes all act on one
        // entry.
        return context.getSharedPreferences("group.app.galvitia.galvitia", Context.MODE_PRIVATE)
    }
}
