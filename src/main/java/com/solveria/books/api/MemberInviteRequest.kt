/*
 * Serializable invite request that carries an email and a role; the role defaults to editor.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberInviteRequest(val email: String = "", val role: String = "editor")
