/*
 * Collects the settings for one short link in mutable properties and turns them into a
 * CreateLinkRequest. Callers assign properties first, then build() checks the required fields,
 * copies everything into LinkData and pairs it with the domain.
 */
package com.vallanor.android

import android.net.Uri
import com.vallanor.android.models.AliasPathAttributes
import com.vallanor.android.models.CreateLinkRequest
import com.vallanor.android.models.LinkData

class ShortLinkBuilder {
    var domain: String? = null
    var title: String? = null
    var subtitle: String? = null
    var webLink: Uri? = null
    var deepLinkPath: String? = null
    var deepLinkParams: Map<String, String>? = null
    var expiresAt: Long? = null
    /**
     * Defaults to UNGUESSABLE; its string value becomes the alias path type in the request.
     */
    var linkType: LinkType = LinkType.UNGUESSABLE
    var backgroundType: String? = null
    var backgroundColor: String? = null
    var backgroundColorFrom: String? = null
    var backgroundColorTo: String? = null
    var backgroundColorDirection: String? = null

    internal fun build(): CreateLinkRequest {
        // Required fields are checked in the order domain, title, deepLinkPath, so the
        // IllegalArgumentException names only the first one that is null.
        val d = domain ?: throw IllegalArgumentException("domain must be set")
        val t = title ?: throw IllegalArgumentException("title must be set")
        val p = deepLinkPath ?: throw IllegalArgumentException("deepLinkPath must be set")

        // Optional fields pass through as null when unset; webLink is turned into a string with
        // toString.
        val data = LinkData(
            title = t,
            subtitle = subtitle,
            webLink = webLink?.toString(),
            deepLinkPath = p,
            deepLinkParams = deepLinkParams,
            expiresAt = expiresAt,
            aliasPathAttributes = AliasPathAttributes(type = linkType.value),
            backgroundType = backgroundType,
            backgroundColor = backgroundColor,
            backgroundColorFrom = backgroundColorFrom,
            backgroundColorTo = backgroundColorTo,
            backgroundColorDirection = backgroundColorDirection
        )

        return CreateLinkRequest(
            domain = d,
            data = data
        )
    }
}
