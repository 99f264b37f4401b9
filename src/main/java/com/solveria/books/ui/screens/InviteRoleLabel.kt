/*
 * Renders one role option's label, highlighted in the primary colour when the shared selected role
 * equals this option's key.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InviteRoleLabel(
    private val key: String,
    private val inviteRole: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Capitalises only the first character, so a key of admin displays as Admin.
        Text(
            text = key.replaceFirstChar(Char::uppercase),
            color = if (inviteRole.value == key) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
