/*
 * Serializable record that needs id and symbol; formalName reads the formal_name key, and other
 * fields default when absent.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnitMaster(
    val id: Int,
    val symbol: String,
    @SerialName("formal_name") val formalName: String = "",
    val decimals: Int = 0,
)
