/*
 * Serializable data holder for a register's kind, from and to strings, row count, totals and rows.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field still succeeds.
 */
@Serializable
data class RegisterResponse(
    val kind: String = "",
    val from: String = "",
    val to: String = "",
    val count: Int = 0,
    val total: Double = 0.0,
    val in_total: Double = 0.0,
    val out_total: Double = 0.0,
    val amount_total: Double = 0.0,
    val paid_total: Double = 0.0,
    val bal_total: Double = 0.0,
    val rows: List<RegisterRow> = emptyList()
)
