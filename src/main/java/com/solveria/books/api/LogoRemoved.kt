/*
 * Models a reply flag telling whether a logo was removed.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * A missing removed key decodes as false.
 */
@Serializable
data class LogoRemoved(val removed: Boolean = false)
