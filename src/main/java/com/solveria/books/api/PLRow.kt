/*
 * Serializable row holding a name, group, amount and income flag; every field except name has a
 * default.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class PLRow(
    val name: String,
    val group: String = "",
    val amount: Double = 0.0,
    val income: Boolean = false,
)
