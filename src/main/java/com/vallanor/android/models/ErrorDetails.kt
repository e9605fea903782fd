/*
 * Serializable error body holding a status string, a numeric code and a message; each field has no
 * default, so each is required.
 */
package com.vallanor.android.models

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorDetails(
    val status: String,
    val code: Int,
    val message: String,
)
