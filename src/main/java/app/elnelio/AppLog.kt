package app.elnelio

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight diagnostics log: a synchronized ring buffer of the latest
 * entries, optionally mirrored to a file.
 */
object AppLog {
    private const val CAP = 200
    /** On-disk log rotates (truncates) past this so a long session can't
     * grow the file without bound. */
    private const val FILE_MAX_BYTES = 512 * 1024L
    private val buf = ArrayDeque<LogEntry>()
    private var sink: File? = null
    /** Count of sanitize rejects noted so far; resets with [clear]. */
    var sanitizeRejects = 0
        private set
    /** Bumps the reject counter. */
    @Synchronized fun noteSanitizeReject() { sanitizeRejects++ }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    @Synchronized fun entries(): List<LogEntry> = buf.toList()

    /** Mirrors new entries to an append-only file. */
    @Synchronized fun attachFile(file: File) {
        sink = file
        try {
            file.parentFile?.mkdirs()
            // Truncate past FILE_MAX_BYTES so the file can't swamp the disk.
            if (file.length() > FILE_MAX_BYTES) file.delete()
            file.appendText("# AppLog started ${stampFormat.format(Date())}\n")
        } catch (e: Exception) {
        }
    }

    @Synchronized fun add(tag: String, message: String) {
        val entry = LogEntry(System.currentTimeMillis(), tag, message)
        // Drops the oldest entries first, so the buffer never holds more than CAP (200).
        while (buf.size >= CAP) buf.removeFirst()
        buf.addLast(entry)
        writeToSink(entry)
    }
    /**
     * SimpleDateFormat is not thread-safe. It is only used from synchronized members, so this
     * shared instance is never formatted from two threads at once.
     */
    private val stampFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private fun writeToSink(e: LogEntry) {
        val file = sink ?: return
        try {
            // Re-check at write time too: the file can have grown between
            // attachFile() and this entry (long session).
            if (file.length() > FILE_MAX_BYTES) {
                // writeText replaces the whole file, which is the rotation itself. The current
                // entry is still appended below this header.
                file.writeText("# AppLog rotated ${stampFormat.format(Date(e.atMs))}\n")
            }
            file.appendText("${stampFormat.format(Date(e.atMs))} ${e.tag}: ${e.message}\n")
        } catch (_: Exception) {
        }
    }
    @Synchronized fun clear() { buf.clear(); sanitizeRejects = 0 }
}
