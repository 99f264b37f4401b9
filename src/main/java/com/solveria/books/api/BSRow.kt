/*
 * Serializable named row holding an amount; only name is required when decoding.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class BSRow(val name: String, val group: String = "", val amount: Double = 0.0)
