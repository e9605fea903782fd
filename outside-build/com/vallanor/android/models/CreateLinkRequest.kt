/*
 * Serializable payload pairing a domain string with a LinkData value.
 */
package com.vallanor.android.models

import kotlinx.serialization.Serializable

@Serializable
public data class CreateLinkRequest(
    val domain: String,
    val link: LinkData,
)
