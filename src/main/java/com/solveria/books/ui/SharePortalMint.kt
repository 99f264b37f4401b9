package com.solveria.books.ui

import com.solveria.books.api.ShareLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mint a portal share link for one ledger account. */
suspend fun AppViewModel.sharePortalMint(ledgerId: Int): ShareLink =
    withContext(Dispatchers.IO) { api.sharePortalMint(ledgerId) }
