package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The save button's label — spells out the in-flight state. */
@Composable
internal fun RowScope.SaveAttendanceLabel(
    busy: MutableState<Boolean>,
) {
    // Reading busy.value here recomposes the label whenever saving starts or ends.
    Text(text = if (busy.value) "Saving…" else "Save attendance")
}
