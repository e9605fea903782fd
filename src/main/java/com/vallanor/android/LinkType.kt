/*
 * Lists two link types, each with a string value matching its name.
 */
package com.vallanor.android

enum class LinkType(val value: String) {
    UNGUESSABLE("UNGUESSABLE"),
    SHORT("SHORT")
}
