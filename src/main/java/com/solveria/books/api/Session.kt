package com.solveria.books.api

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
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
    var token: String?          get() = prefs.getString("token", null);             set(v) = prefs.edit().putString("token", v).apply()
    /**
     * Reads 0 when no company has been stored.
     */
    var companyId: Int          get() = prefs.getInt("company_id", 0);              set(v) = prefs.edit().putInt("company_id", v).apply()
    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var companyName: String?    get() = prefs.getString("company_name", null);      set(v) = prefs.edit().putString("company_name", v).apply()
    var companyState: String?   get() = prefs.getString("company_state", null);     set(v) = prefs.edit().putString("company_state", v).apply()
    var companyGstin: String?   get() = prefs.getString("company_gstin", null);     set(v) = prefs.edit().putString("company_gstin", v).apply()
    var userName: String?       get() = prefs.getString("user_name", null);         set(v) = prefs.edit().putString("user_name", v).apply()
    var biometricLock: Boolean  get() = prefs.getBoolean("biometric_lock", false);  set(v) = prefs.edit().putBoolean("biometric_lock", v).apply()
    /** API base URL, normalized; falls back to the default server. Invalid values are not stored. */
    var baseUrl: String
        get() = serverPrefs.getString(KEY_BASE_URL, "https://invoice.example")?.normalizeServerUrl() ?: "https://invoice.example"
        set(v) { v.normalizeServerUrl()?.let { serverPrefs.edit().putString(KEY_BASE_URL, it).apply() } }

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
