package com.solveria.books.api

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.net.URI
import java.security.GeneralSecurityException

/** Per-user session — token and company, stored in encrypted preferences. */
class Session @Throws(IOException::class, GeneralSecurityException::class) constructor(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "solveria_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // Server URL lives in plain preferences, so it survives a session clear.
    private val serverPrefs = context.getSharedPreferences("solveria_server", Context.MODE_PRIVATE)

    // mutable properties backed by the encrypted preferences.
    var token: String?          get() = prefs.getString(KEY_TOKEN, null);           set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()
    /**
     * Reads 0 when no company has been stored.
     */
    var companyId: Int          get() = prefs.getInt(KEY_COMPANY, 0);               set(v) = prefs.edit().putInt(KEY_COMPANY, v).apply()
    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var companyName: String?    get() = prefs.getString(KEY_COMPANY_NAME, null);    set(v) = prefs.edit().putString(KEY_COMPANY_NAME, v).apply()
    var companyState: String?   get() = prefs.getString(KEY_COMPANY_STATE, null);   set(v) = prefs.edit().putString(KEY_COMPANY_STATE, v).apply()
    var companyGstin: String?   get() = prefs.getString(KEY_COMPANY_GSTIN, null);   set(v) = prefs.edit().putString(KEY_COMPANY_GSTIN, v).apply()
    var userName: String?       get() = prefs.getString(KEY_USER_NAME, null);       set(v) = prefs.edit().putString(KEY_USER_NAME, v).apply()
    var biometricLock: Boolean  get() = prefs.getBoolean(KEY_BIO_LOCK, false);      set(v) = prefs.edit().putBoolean(KEY_BIO_LOCK, v).apply()
    /** API base URL, normalized; falls back to the default server. Invalid values are not stored. */
    var baseUrl: String
        get() = serverPrefs.getString(KEY_BASE_URL, "https://invoice.example")?.let(::normalizeServerUrl) ?: "https://invoice.example"
        set(v) { normalizeServerUrl(v)?.let { serverPrefs.edit().putString(KEY_BASE_URL, it).apply() } }

    /**
     * Clears only the encrypted session, so the server URL in plain preferences is kept. apply()
     * writes asynchronously.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_COMPANY = "company_id"
        const val KEY_COMPANY_NAME = "company_name"
        const val KEY_COMPANY_STATE = "company_state"
        const val KEY_COMPANY_GSTIN = "company_gstin"
        const val KEY_USER_NAME = "user_name"
        const val KEY_BIO_LOCK = "biometric_lock"
        // Used only with the plain server preferences, never the encrypted ones.
        const val KEY_BASE_URL = "base_url"
    }
}

/**
 * Reduces a user-entered server address to a bare origin (scheme, host and
 * non-default port), or returns null when it cannot name a server.
 *
 * https is accepted for any host; http is accepted only for hosts that
 * [isLocalServer] treats as local. Paths other than "/", queries and
 * fragments are refused.
 */
fun normalizeServerUrl(raw: String): String? {
    // A missing scheme defaults to https; trailing slashes are dropped.
    var input = raw.trim()
    if (input.isEmpty()) return null
    if ("://" !in input) input = "https://$input"
    while (input.endsWith("/") && !input.endsWith("://")) input = input.dropLast(1)

    val uri = try {
        URI(input)
    } catch (_: Exception) {
        return null
    }

    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme != "https" && scheme != "http") return null

    val host = uri.host
    if (host.isNullOrEmpty()) return null
    val bracketedIpv6 = ':' in host
    // URI.getHost keeps the brackets around an IPv6 literal; strip them so the
    // host is bare, and lowercase it since host names are case-insensitive.
    val bare = host.trim('[', ']').lowercase()
    if (bare.isEmpty()) return null
    if (!uri.rawQuery.isNullOrEmpty() || !uri.rawFragment.isNullOrEmpty()) return null
    if (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") return null

    if (scheme == "http" && !isLocalServer(bare)) return null

    val portSuffix = when {
        uri.port <= 0 -> ""
        scheme == "https" && uri.port == 443 -> ""
        scheme == "http" && uri.port == 80 -> ""
        else -> ":${uri.port}"
    }

    val renderedHost = if (bracketedIpv6) "[$bare]" else bare
    return "$scheme://$renderedHost$portSuffix"
}

/**
 * Whether cleartext is acceptable for this host. localhost, ::1, .local
 * names, bare labels and IPv4 addresses in 10/8, 127/8, 192.168/16 and
 * 172.16/12 qualify; any other dotted host does not.
 */
private fun isLocalServer(host: String): Boolean {
    val bracketless = host.lowercase()
    if (bracketless == "localhost" || bracketless == "::1") return true
    if (bracketless.endsWith(".local")) return true
    if ('.' !in bracketless) return true // bare intranet label

    val octets = bracketless.split('.')
    if (octets.size != 4 || octets.any { it.toIntOrNull() == null }) return false
    val a = octets[0].toInt()
    val b = octets[1].toInt()
    return a == 10 || a == 127 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
}
