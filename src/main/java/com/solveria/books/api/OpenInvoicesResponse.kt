/*
 * Wraps a list of OpenInvoice rows; a missing rows key decodes as an empty list.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class OpenInvoicesResponse(
    val rows: List<OpenInvoice> = emptyList(),
)
