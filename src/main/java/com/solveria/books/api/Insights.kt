/*
 * Serializable summary bundling monthly points, totals, named totals and recent rows for a from–to
 * range.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field yields empty values instead
 * of failing.
 */
@Serializable
data class Insights(
    val from: String = "",
    val to: String = "",
    val months: List<MonthPoint> = emptyList(),
    val totals: InsightTotals = InsightTotals(),
    val topCustomers: List<NamedTotal> = emptyList(),
    val expenseGroups: List<NamedTotal> = emptyList(),
    val recent: List<RecentRow> = emptyList()
)
