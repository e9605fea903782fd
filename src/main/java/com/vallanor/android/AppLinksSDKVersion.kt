/*
 * Reports the SDK name and version as strings, combined into a full name, a user agent that adds
 * the Android release and API level, and a map.
 */
package com.vallanor.android

import android.os.Build

object AppLinksSDKVersion {
    val current: String get() = "1.0.13"
    val name: String get() = "AppLinksSDK"
    /**
     * Joins name and version with a slash, giving AppLinksSDK/1.0.13.
     */
    val fullName: String get() = "$name/$current"
    val buildDate: String get() = "2025-08-26"

    internal val userAgent: String
        get() = "$fullName (Android/${Build.VERSION.RELEASE}; API ${Build.VERSION.SDK_INT})"

    val asDictionary: Map<String, String>
        get() = mapOf(
            "version" to current,
            "name" to name,
            "fullName" to fullName,
            "buildDate" to buildDate
        )
}
