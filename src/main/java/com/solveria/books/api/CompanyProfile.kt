/*
 * Describes a company's profile for JSON exchange through kotlinx.serialization.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON that lacks any key still decode, giving 0, empty strings or false; SerialName
 * maps the snake_case keys.
 */
@Serializable
data class CompanyProfile(
    val id: Int = 0,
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
    val owner: Boolean = false
)
