/*
 * Serializable request with current, password and password2 strings, each defaulting to empty when
 * absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRequest(val current: String = "", val password: String = "", val password2: String = "")
