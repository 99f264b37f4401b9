/*
 * Serializable per-month record of two text fields and three amounts, each taking its default when
 * omitted.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class MonthPoint(
    val month: String = "",
    val label: String = "",
    val sales: Double = 0.0,
    val expenses: Double = 0.0,
    val net: Double = 0.0,
)
