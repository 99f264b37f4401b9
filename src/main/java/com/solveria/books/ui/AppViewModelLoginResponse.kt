/*
 * Passes the login credentials straight to the API and returns its response unchanged.
 */
package com.solveria.books.ui

import com.solveria.books.api.LoginResponse

internal suspend fun loginResponse(
    model: AppViewModel,
    email: String,
    password: String
): LoginResponse {
    return model.api.login(email = email, password = password)
}
