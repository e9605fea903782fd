/*
 * Serializable wrapper holding one type string, visible only inside its module.
 */
package com.vallanor.android.models

import kotlinx.serialization.Serializable

@Serializable
internal data class AliasPathAttributes(
    val type: String,
)
