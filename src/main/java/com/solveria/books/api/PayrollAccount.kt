/*
 * Serializable record with a required integer id and a name defaulting to empty.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class PayrollAccount(val id: Int, val name: String = "")
