/*
 * Models one month's payroll roster decoded from JSON, with snake_case keys mapped through
 * SerialName.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty text, zero, false, default objects
 * or an empty list.
 */
@Serializable
data class PayrollRoster(
    val month: String = "",
    val label: String = "",
    val days: Int = 0,
    @SerialName("pay_days") val payDays: Int = 0,
    @SerialName("can_edit") val canEdit: Boolean = false,
    val payroll: PayrollConfig = PayrollConfig(),
    val rows: List<PayrollRow> = emptyList(),
    val totals: PayrollTotals = PayrollTotals(),
    @SerialName("payslip_url") val payslipUrl: String = "",
)
