/*
 * Serializable per-staff advance record holding amounts given, recovered and balance plus its
 * rows, each defaulting to zero or empty.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class AdvanceLedger(
    val staff: Int = 0,
    val name: String = "",
    val given: Double = 0.0,
    val recovered: Double = 0.0,
    val balance: Double = 0.0,
    val rows: List<AdvanceRow> = emptyList(),
)
