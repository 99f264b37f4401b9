/*
 * Serializable id, deleted flag and message; each field has a default, so JSON missing any key
 * still decodes.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class MasterDeleted(
    val id: Int = 0,
    val deleted: Boolean = false,
    val message: String = "",
)
