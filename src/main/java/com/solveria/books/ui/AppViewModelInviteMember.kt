/*
 * Invites a member on the IO dispatcher and reports once through the callback, with either the
 * result or an error message.
 */
package com.solveria.books.ui

import com.solveria.books.api.MemberInvited
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun inviteMember(
    onResult: (MemberInvited?, String?) -> Unit,
    model: AppViewModel,
    companyId: Int,
    email: String,
    role: String
) {
    try {
        onResult(
            withContext(Dispatchers.IO) {
                model.api.inviteMember(companyId, email, role)
            },
            null
        )
    } catch (exception: Exception) {
        // A null exception message falls back to this fixed text, so the failure case never passes
        // a null message.
        onResult(null, exception.message ?: "That person could not be invited.")
    }
}
