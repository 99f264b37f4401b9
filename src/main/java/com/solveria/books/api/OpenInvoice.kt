/*
 * Serializable invoice record; every field but id has a default, so JSON lacking those keys still
 * decodes.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class OpenInvoice(
    val id: Int,
    val number: String = "",
    val date: String = "",
    val party: String = "",
    val total: Double = 0.0,
    val paid: Double = 0.0,
    val balance: Double = 0.0,
)
