package com.solveria.books.server

import com.solveria.books.api.ApiClient
import com.solveria.books.api.CompanyProfile
import com.solveria.books.api.LoginResponse
import com.solveria.books.api.Session
import java.io.File
import org.robolectric.RuntimeEnvironment

/**
 * Shared test fixture: an in-process [BooksServer] on a free port holding one user, and the app's own
 * [Session] and [ApiClient] pointed at it, serving app updates from [updatesDir] if given. Call from a
 * Robolectric test; [close] stops the server.
 */
class TestServer(val email: String = "owner@example.com", val password: String = "secret123", updatesDir: File? = null) : AutoCloseable {
    val server = BooksServer(updatesDir = updatesDir)
    val owner: UserRec = server.store.addUser(email, "Owner", password)
    val session: Session
    val api: ApiClient

    init {
        FakeAndroidKeyStore.install()
        session = Session(RuntimeEnvironment.getApplication())
        session.baseUrl = server.baseUrl
        api = ApiClient(session)
    }

    /** Signs in through the API and keeps the token in the session, as the app does. */
    fun signIn(email: String = this.email, password: String = this.password): LoginResponse =
        api.login(email, password).also { session.token = it.token }

    /** Signs in as the owner and creates a company, which becomes the session's company; returns its id. */
    fun signInWithCompany(name: String = "Acme Traders", gstin: String = "27AAPFU0939F1ZV"): Int {
        signIn()
        val id = api.createCompany(CompanyProfile(name = name, gstin = gstin)).company!!.id
        session.companyId = id
        return id
    }

    override fun close() = server.stop()
}
