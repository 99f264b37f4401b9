package com.solveria.books.ui

import com.solveria.books.api.ShareLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mint a share link for one voucher. */
suspend fun AppViewModel.shareMint(voucherId: Int): ShareLink =
    withContext(Dispatchers.IO) { api.shareMint(voucherId) }
