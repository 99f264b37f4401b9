/*
 * Holds asset and liability rows, their totals and a net value for serialization.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty or zero.
 */
@Serializable
data class BalanceSheet(
    val view: String = "bs",
    val to: String = "",
    val assets: List<BSRow> = emptyList(),
    val liabilities: List<BSRow> = emptyList(),
    @SerialName("assets_total") val assetsTotal: Double = 0.0,
    @SerialName("liab_total") val liabTotal: Double = 0.0,
    val net: Double = 0.0,
)
