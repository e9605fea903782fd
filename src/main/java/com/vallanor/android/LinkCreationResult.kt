/*
 * Wraps the full link URL as a Uri in a data class.
 */
package com.vallanor.android

import android.net.Uri

data class LinkCreationResult(val fullUrl: Uri)
