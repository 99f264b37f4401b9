/*
 * Maps a company record to and from JSON with kotlinx.serialization, renaming snake_case keys to
 * camelCase properties.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; missing keys decode to empty strings or false.
 */
@Serializable
data class Company(
    val id: Int,
    val name: String = "",
    val address: String = "",
    val state: String = "",
    @SerialName("state_code") val stateCode: String = "",
    val gstin: String = "",
    val pan: String = "",
    val email: String = "",
    val phone: String = "",
    @SerialName("fy_start") val fyStart: String = "",
    @SerialName("books_from") val booksFrom: String = "",
    val role: String = "",
    val owner: Boolean = false
)
