/*
 * Serializable voucher with id, number and type; missing fields take their declared defaults.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatedVoucher(
    val id: Int = 0,
    val number: String = "",
    val type: String = "",
)
