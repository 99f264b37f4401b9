/*
 * Carries the email and password for a serialized login request.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Both fields default to empty strings, so missing keys still decode.
 */
@Serializable
data class LoginRequest(
    val email: String = "",
    val password: String = "",
)
