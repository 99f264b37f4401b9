/*
 * Serializable id-and-number pair whose fields fall back to their defaults when missing from
 * input.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class PayrollBooked(
    val id: Int = 0,
    val number: String = "",
)
