package com.solveria.books.api

import kotlinx.serialization.Serializable

/** `{ "link": ShareLink }`; the link may be missing or null. */
@Serializable
data class ShareResponse(val link: ShareLink? = null)
