/*
 * Serializable error body whose error text defaults to empty when absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String = "")
