package com.solveria.books.api

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The on-device draft store — one JSON file per voucher type under `filesDir/drafts`. Everything
 * is best-effort: reads that fail to parse are treated as "no draft" and writes/clears swallow
 * errors rather than throwing.
 */
class DraftStore(context: Context) {
    private val dir = File(context.filesDir, "drafts")

    /**
     * Any character outside A-Z and underscore becomes "_", so two types can map to one file.
     */
    private fun fileFor(type: String): File =
        File(dir, type.replace(Regex("[^A-Z_]"), "_") + ".json")

    fun read(type: String): VoucherDraft? {
        val file = fileFor(type)
        if (!file.isFile) return null
        // A parsed draft whose type differs from the requested one is treated as absent.
        return runCatching {
            Json.decodeFromString(VoucherDraft.serializer(), file.readText())
        }.getOrNull()?.takeIf { it.type == type }
    }

    fun write(draft: VoucherDraft) {
        runCatching {
            dir.mkdirs()
            fileFor(draft.type).writeText(Json.encodeToString(VoucherDraft.serializer(), draft))
        }
    }

    fun clear(type: String) {
        runCatching { fileFor(type).delete() }
    }
}
