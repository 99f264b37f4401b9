/*
 * Serializable text with count, period, URL and BundleLink list; absent fields get defaults.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class BundleText(
    val count: Int = 0,
    val period: String = "",
    val text: String = "",
    val wa_url: String = "",
    val links: List<BundleLink> = emptyList()
)
