/*
 * Serializable app-update record: version, notes, APK link, size, checksum.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class AppUpdate(
    val versionName: String = "",
    val versionCode: Int = 0,
    val notes: String = "",
    val apkUrl: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val uploadedAt: String = "",
)
