/*
 * Serializable result with a single ok flag, which defaults to false when absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChanged(val ok: Boolean = false)
