package com.solveria.books.api

import kotlinx.serialization.Serializable

/** UPI VPA and display name. */
@Serializable
data class Upi(
    val vpa: String = "",
    val name: String = "",
)
