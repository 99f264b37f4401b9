/*
 * Serializable result of saving payroll for a month; any missing field decodes as false or an
 * empty month.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class PayrollSaved(val saved: Boolean = false, val month: String = "")
