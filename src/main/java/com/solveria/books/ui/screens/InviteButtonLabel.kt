/*
 * Supplies button label content whose text follows a shared inviting flag.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InviteButtonLabel(
    private val inviting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading value here makes Compose recompose this label whenever the flag changes.
        Text(if (inviting.value) "Inviting…" else "Send invite")
    }
}
