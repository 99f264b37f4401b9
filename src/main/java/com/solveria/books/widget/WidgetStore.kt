package com.solveria.books.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solveria.books.api.Dashboard
import kotlinx.serialization.json.Json
import java.io.File

/**
 * File store for the widget. Writes the small snapshot the widget renders
 * (the widget reads cached values only) and triggers a repaint.
 * The snapshot is absent until the app has saved figures at least once — a fresh
 * install shows a prompt instead of zeros.
 */
object WidgetStore {
    private const val TAG = "WidgetStore"

    /**
     * Unknown keys in the file are ignored. Keys missing from the file take the defaults in
     * WidgetSnapshot.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val main = Handler(Looper.getMainLooper())
    private fun file(context: Context) = File(context.filesDir, "widget.json")

    fun save(context: Context, company: String, dashboard: Dashboard, locked: Boolean, savedAt: Long = System.currentTimeMillis()) {
        // A failed write is only logged. The repaint below still runs and shows whatever file
        // remains.
        runCatching {
            file(context).writeText(
                json.encodeToString(
                    WidgetSnapshot.serializer(),
                    WidgetSnapshot(company, dashboard, savedAt, locked),
                ),
            )
        }.onFailure { Log.w(TAG, "snapshot write failed", it) }
        refresh(context)
    }

    fun setLocked(context: Context, locked: Boolean) {
        // With no snapshot this does nothing, so locking never creates a file and the first-run
        // prompt stays.
        val snap = load(context) ?: return
        // The figures are not fetched again, so they keep the time they were saved at.
        save(context, snap.company, snap.dashboard, locked, snap.savedAt)
    }

    fun clear(context: Context) {
        runCatching { file(context).delete() }
        refresh(context)
    }

    /**
     * Any read or parse failure returns null, so a corrupt file renders like a fresh install.
     */
    fun load(context: Context): WidgetSnapshot? = runCatching {
        val f = file(context)
        if (!f.exists()) null else json.decodeFromString(WidgetSnapshot.serializer(), f.readText())
    }.getOrNull()

    /**
     * Repaint every placed widget from the stored snapshot now, and again about 1.5s later
     * via the main handler.
     */
    fun refresh(context: Context) {
        push(context)
        main.postDelayed({ push(context) }, 1_500)
    }

    private fun push(context: Context) {
        runCatching {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, BooksWidget::class.java))
            if (ids.isEmpty()) {
                Log.d(TAG, "no placed widget to repaint")
                return@runCatching
            }
            // This calls the provider directly rather than sending an update broadcast, so the
            // repaint runs on the calling thread.
            BooksWidget().onUpdate(context, mgr, ids)
            Log.d(TAG, "repainted widget ids=${ids.joinToString()}")
        }.onFailure { Log.w(TAG, "widget repaint failed", it) }
    }
}
