/*
 * Serializable wrapper whose single error field holds one ErrorDetails object.
 */
package com.vallanor.android.models

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(
    val error: ErrorDetails,
)
