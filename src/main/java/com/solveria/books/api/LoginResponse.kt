/*
 * Models the login reply: a token, its lifetime and the user.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key expires_in maps to expiresIn and falls back to 0 when absent; token and user must
 * be present.
 */
@Serializable
data class LoginResponse(
    val token: String,
    @SerialName("expires_in") val expiresIn: Long = 0,
    val user: User,
)
