/*
 * Serializable pair of a logo string and its MIME type, stored under snake_case JSON keys.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogoUpload(
    @SerialName("logo_b64") val logoB64: String,
    @SerialName("logo_mime") val logoMime: String,
)
