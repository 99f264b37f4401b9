/*
 * Holds bank name, account, IFSC and branch as serializable strings, each defaulting to empty.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class Bank(
    val name: String = "", val account: String = "", val ifsc: String = "", val branch: String = "",
)
