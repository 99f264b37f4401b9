/*
 * Serializable removal outcome; an omitted removed key decodes as false.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable data class MemberRemoved(val removed: Boolean = false)
