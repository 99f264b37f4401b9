// Stands in for the Solveria Books web server that the app talks to (JSON API under /api/<member>,
// print and share pages): a small in-memory replacement on the JDK's HttpServer, bound to 127.0.0.1.
// Modules register their handlers: Accounts.kt, Books*.kt, Reports*.kt.
package com.solveria.books.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

class BooksServer(port: Int = 0, val updatesDir: File? = null) {
    val store = Store()
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @PublishedApi internal val apis = HashMap<String, (Call) -> Unit>()
    private val pages = HashMap<String, (Call) -> Unit>()

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        installAccounts()
        installBooks()
        installReports()
        http.createContext("/") { ex -> synchronized(lock) { handle(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    /**
     * Registers `/api/<member>` (GET or POST). The handler's result is sent as JSON unless the
     * handler already replied (bytes, HTML, redirect).
     */
    inline fun <reified T> api(member: String, crossinline handler: Call.() -> T) {
        apis[member] = { c -> val v = c.handler(); if (!c.replied) c.json(v) }
    }

    /** Registers a page handler for every path starting with [prefix] (the longest prefix wins); it must reply. */
    fun page(prefix: String, handler: Call.() -> Unit) { pages[prefix] = handler }

    private fun handle(ex: HttpExchange) {
        val call = Call(this, ex)
        try {
            val path = ex.requestURI.path
            val handler = if (path.startsWith("/api/")) apis[path.removePrefix("/api/")]
            else pages.keys.filter { path.startsWith(it) }.maxByOrNull { it.length }?.let { pages[it] }
            handler ?: notFound("Not found: $path")
            handler(call)
            if (!call.replied) call.send(204, "text/plain", ByteArray(0))
        } catch (e: Exception) {
            if (!call.replied) when (e) {
                is HttpError -> call.error(e.status, e.message ?: "Error")
                is SerializationException -> call.error(400, "Bad request: ${e.message}")
                is IllegalArgumentException -> call.error(400, e.message ?: "Bad request")
                else -> call.error(500, e.message ?: e.toString())
            }
        } finally {
            ex.close()
        }
    }

    companion object {
        const val SESSION_COOKIE = "books_session"
    }
}

/** One request: its parameters, body, caller and company, and the ways to answer it. */
class Call(val server: BooksServer, val exchange: HttpExchange) {
    val store get() = server.store
    var replied = false; private set

    val path: String get() = exchange.requestURI.path
    val method: String get() = exchange.requestMethod

    /** Query parameters (URL-decoded); the last value wins. */
    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    /** A query parameter, "" when absent. */
    fun param(name: String): String = query[name].orEmpty()

    /** A whole-number query parameter: absent or blank = [default], not a number = 400. */
    fun intParam(name: String, default: Int = 0): Int {
        val v = query[name]?.trim().orEmpty()
        return if (v.isEmpty()) default else v.toIntOrNull() ?: bad("Invalid $name: $v")
    }

    val bodyText: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    /** The JSON body decoded into [T]; an empty body decodes as `{}` (so DTO defaults apply). */
    inline fun <reified T> body(): T = try {
        server.json.decodeFromString<T>(bodyText.ifBlank { "{}" })
    } catch (e: SerializationException) {
        bad("Bad request body: ${e.message}")
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The bearer token (Authorization, X-Authorization) or else the session cookie. */
    val token: String? by lazy {
        listOf("Authorization", "X-Authorization").firstNotNullOfOrNull { h ->
            header(h)?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
        } ?: sessionCookie()
    }

    /** The signed-in user, or null. */
    val userOrNull: UserRec? by lazy { store.userForToken(token) }

    /** The signed-in user; 401 when there is none. */
    val user: UserRec get() = userOrNull ?: fail(401, "Please sign in.")

    /** The X-Company-Id value; 0 when absent. */
    val companyId: Int by lazy {
        val v = header("X-Company-Id")?.trim().orEmpty()
        if (v.isEmpty()) 0 else v.toIntOrNull() ?: bad("Invalid X-Company-Id: $v")
    }

    /** The caller's membership of the X-Company-Id company: 409 without one, 403 when not a member. */
    val member: MemberRec by lazy {
        val u = user
        if (companyId <= 0) fail(409, "Choose a company first.")
        val co = store.company(companyId) ?: notFound("Company not found.")
        store.membership(u.id, co.id) ?: fail(403, "You are not a member of ${co.name}.")
    }

    /** The company of the call (see [member]). */
    val company: CompanyRec get() = store.company(member.companyId)!!

    /** The caller's role in [company]. */
    val role: String get() = member.role

    /** 403 unless the caller's role is one of [roles]. */
    fun allow(vararg roles: String) {
        if (role !in roles) fail(403, "Your role ($role) can't do this.")
    }

    // ---------- cookies ----------

    /** Sets the session cookie that print pages accept in place of the bearer header. */
    fun setSessionCookie(token: String) {
        exchange.responseHeaders.add("Set-Cookie", "${BooksServer.SESSION_COOKIE}=$token; Path=/; HttpOnly")
    }

    fun sessionCookie(): String? = cookie(BooksServer.SESSION_COOKIE)

    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    // ---------- replies ----------

    inline fun <reified T> json(value: T, status: Int = 200) =
        send(status, "application/json; charset=utf-8", server.json.encodeToString(serializer<T>(), value).toByteArray())

    fun bytes(data: ByteArray, contentType: String, headers: Map<String, String> = emptyMap(), status: Int = 200) {
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        send(status, contentType, data)
    }

    fun html(text: String, status: Int = 200) = send(status, "text/html; charset=utf-8", text.toByteArray())

    fun redirect(location: String, status: Int = 302) {
        exchange.responseHeaders.add("Location", location)
        send(status, "text/plain", ByteArray(0))
    }

    fun error(status: Int, message: String) =
        send(status, "application/json; charset=utf-8", buildJsonObject { put("error", message) }.toString().toByteArray())

    fun send(status: Int, contentType: String, data: ByteArray) {
        check(!replied) { "Already answered." }
        replied = true
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) exchange.responseBody.use { it.write(data) }
    }
}

/** Runs the server alone: args port (8080), email, name, password, updates folder (optional). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val email = args.getOrNull(1) ?: "owner@example.com"
    val name = args.getOrNull(2) ?: "Owner"
    val password = args.getOrNull(3) ?: "secret123"
    val server = BooksServer(port, args.getOrNull(4)?.let { File(it) })
    server.store.addUser(email, name, password)
    println("Books server at ${server.baseUrl}, user $email")
}
