/*
 * Serializable user record where only id is required and other fields default when absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val name: String = "",
    val email: String = "",
    val role: String = "",
)
