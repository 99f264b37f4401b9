/*
 * Serializable record pairing a name and group with a Double total; fields absent from input
 * decode to their defaults.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class NamedTotal(
    val name: String = "",
    val group: String = "",
    val total: Double = 0.0,
)
