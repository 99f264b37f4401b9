/*
 * Serializable voucher id plus a deleted flag, decoding absent fields as 0 and false.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class VoucherDeleted(val id: Int = 0, val deleted: Boolean = false)
