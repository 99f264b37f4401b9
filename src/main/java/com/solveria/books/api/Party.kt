/*
 * Serializable party record of text fields, each defaulting to an empty string so that any of them
 * may be left out.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class Party(
    val name: String = "",
    val gstin: String = "",
    val state: String = "",
    val address: String = "",
    val phone: String = "",
    val email: String = "",
)
