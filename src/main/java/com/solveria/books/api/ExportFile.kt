package com.solveria.books.api

/**
 * An export file held in memory: its raw bytes, file name and title.
 */
data class ExportFile(val bytes: ByteArray, val name: String, val title: String) {
    /**
     * Title is ignored, and bytes compare by content to match hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is ExportFile && other.name == name && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = 31 * name.hashCode() + bytes.contentHashCode()
}
