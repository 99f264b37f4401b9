/*
 * Shows one of four states of a share-link lookup for a single voucher. The state is read from a
 * UiState, and the checks run in a fixed order: loading first, then error, then missing data. The
 * composable never changes shareState itself. Each button either calls the view model or writes to
 * a MutableState that the caller passed in, so the caller decides how shareError and
 * confirmingRevoke are shown.
 */
package com.solveria.books.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.solveria.books.api.ShareLink
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.UiState

// Body of the invoice's share section: loading, error, no link yet, or the link with its actions.
@Composable
internal fun ColumnScope.ShareSectionContent(
    shareState: State<UiState<ShareLink?>>,
    vm: AppViewModel,
    voucherId: Int,
    shareError: MutableState<String?>,
    clipboard: ClipboardManager,
    context: Context,
    confirmingRevoke: MutableState<Boolean>
) {
    // Order matters: while loading is true, the spinner shows even if an older error or link is
    // still in the state, because later branches are never reached.
    when {
        shareState.value.loading -> Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.padding(end = 10.dp))
            Text(
                "Checking for a link…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        shareState.value.error != null -> Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                shareState.value.error.orEmpty(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { vm.loadShareLink(voucherId, true) }
            ) { Text("Retry") }
        }

        shareState.value.data == null -> Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "No link yet. A private, read-only link lets your customer " +
                    "open this invoice in any browser without an account — and " +
                    "never another document of yours.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = {
                    vm.shareMint(voucherId) { err -> if (err != null) shareError.value = err }
                }
            ) { Text("Share invoice link") }
        }

        else -> {
            // The non-null assertion holds because the branch above already took the null-data
            // case.
            val link = shareState.value.data!!
            SelectionContainer {
                Text(link.url, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Read-only · anyone with it sees this invoice, nothing else.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(link.url))
                        shareError.value = null
                    }
                ) { Text("Copy") }
                OutlinedButton(
                    onClick = {
                        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
                        runCatching { context.startActivity(view) }
                            .onFailure { shareError.value = "No browser can open that link." }
                    }
                ) { Text("Open") }
                OutlinedButton(
                    onClick = { confirmingRevoke.value = true }
                ) { Text("Revoke") }
            }
        }
    }
}
