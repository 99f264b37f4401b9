/*
 * Holds one ledger account decoded from JSON through kotlinx.serialization, mapping snake_case
 * keys to properties and routing numeric fields through the LenientInt and LenientDouble
 * serializers.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding throws when its key is absent; every other missing key takes
 * its default, with openingDr set to 1.
 */
@Serializable
data class Ledger(
    @Serializable(with = LenientInt::class) val id: Int,
    val name: String = "",
    @SerialName("group_name") val groupName: String = "",
    val gstin: String = "",
    val state: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    @SerialName("opening_bal") @Serializable(with = LenientDouble::class) val openingBal: Double = 0.0,
    @SerialName("opening_dr") @Serializable(with = LenientInt::class) val openingDr: Int = 1,
    @SerialName("group_id") @Serializable(with = LenientInt::class) val groupId: Int = 0,
    @SerialName("credit_days") @Serializable(with = LenientInt::class) val creditDays: Int = 0,
    val nature: String = "",
)
