/*
 * Serializable number-and-URL pair; absent fields decode to empty strings.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class BundleLink(
    val number: String = "",
    val url: String = ""
)
