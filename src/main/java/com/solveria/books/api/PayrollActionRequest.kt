/*
 * Holds a decoded payroll action request: the action name and month, string-keyed salary,
 * deduction and att maps, staff ids, and payment fields.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts a body that omits any field; payDate maps to
 * the JSON key paydate.
 */
@Serializable
data class PayrollActionRequest(
    val action: String = "",
    val month: String = "",
    val salaries: Map<String, String> = emptyMap(),
    val deductions: Map<String, String> = emptyMap(),
    val att: Map<String, String> = emptyMap(),
    val staff: List<Int> = emptyList(),
    @SerialName("paydate") val payDate: String = "",
    val payfrom: Int = 0,
    val dedledger: Int = 0,
    val amount: String = "",
    val date: String = ""
)
