/*
 * Serializable invite outcome; omitted keys decode to each field's default, so both flags read
 * false.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberInvited(
    val invited: Boolean = false,
    val email: String = "",
    val created: Boolean = false,
    val password: String = "",
)
