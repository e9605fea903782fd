/*
 * Lets callers fill in a new ShortLinkBuilder through a lambda, then wraps it with the API client
 * and scope in a Task.
 */
package com.vallanor.android

import com.vallanor.android.api.AppLinksApiClient
import kotlinx.coroutines.CoroutineScope

class LinkShortener(
    private val apiClient: AppLinksApiClient,
    private val coroutineScope: CoroutineScope
) {
    fun createLinkAsync(builder: (ShortLinkBuilder) -> Unit): Task<LinkCreationResult> {
        val linkBuilder = ShortLinkBuilder()
        builder(linkBuilder)
        return Task(apiClient, coroutineScope, linkBuilder)
    }
}
