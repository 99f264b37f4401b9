/*
 * Serializable request pairing a member number with a role, which defaults to editor when omitted.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberRoleRequest(
    val member: Int = 0,
    val role: String = "editor",
)
