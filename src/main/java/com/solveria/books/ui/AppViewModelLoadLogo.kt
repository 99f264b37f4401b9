/*
 * Fetches the session company's logo bytes and returns an empty array when none come back.
 */
package com.solveria.books.ui

internal suspend fun loadLogoBytes(model: AppViewModel): ByteArray {
    return model.api.logoBytes(model.session.companyId) ?: ByteArray(0)
}
