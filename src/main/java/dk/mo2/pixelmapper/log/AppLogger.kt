package dk.mo2.pixelmapper.log

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tiny file-based logger that survives a process death.
 *
 * - Writes to `<filesDir>/log.txt`
 * - Appends with timestamp + message
 * - On crash, also writes the stack trace
 * - Sets a "crashed last time" flag
 *
 * The recovery screen reads this log.
 */
object AppLogger {

    private const val LOG_FILE = "log.txt"
    private const val PREFS_FILE = "pixelmapper.log"
    private const val CRASH_FLAG = "crashed"
    /**
     * Above 262144 bytes the file is rewritten with its last 131072 characters. The check runs
     * before each append, so a single write can still push past the cap.
     */
    private const val MAX_BYTES = 256 * 1024

    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private fun file(ctx: Context): File = File(ctx.filesDir, LOG_FILE)

    fun append(ctx: Context, message: String) {
        // Any I/O error is swallowed, so logging cannot throw into callers such as the crash
        // handler.
        runCatching {
            val f = file(ctx)
            if (f.exists() && f.length() > MAX_BYTES) {
                // crude rotation: keep last half
                val tail = f.readText().takeLast(MAX_BYTES / 2)
                f.writeText("[ROTATED]\n$tail")
            }
            f.appendText("[${stamp.format(Date())}] $message\n")
        }
    }

    fun logCrash(ctx: Context, t: Throwable) {
        runCatching {
            val sb = StringBuilder()
            sb.appendLine("=== FATAL CRASH ===")
            sb.appendLine("${t.javaClass.name}: ${t.message}")
            sb.appendLine(t.stackTraceToString())
            var c = t.cause
            while (c != null) {
                sb.appendLine("--- caused by ---")
                sb.appendLine("${c.javaClass.name}: ${c.message}")
                sb.appendLine(c.stackTraceToString())
                c = c.cause
            }
            append(ctx, sb.toString())
            // The flag is set only after the trace is appended; MainActivity checks it on the next
            // start.
            setCrashFlag(ctx, true)
        }
    }

    fun read(ctx: Context): String = runCatching {
        val f = file(ctx)
        if (f.exists()) f.readText() else ""
    }.getOrElse { "(could not read log)" }.ifEmpty { "(log is empty)" }

    fun clear(ctx: Context) {
        runCatching { file(ctx).delete() }
        // Clearing the log also clears the crash flag, so the next start goes to the normal UI.
        setCrashFlag(ctx, false)
    }

    /** Written with commit(), so the flag is on disk before the crash handler lets the process die. */
    fun setCrashFlag(ctx: Context, v: Boolean) {
        runCatching {
            ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putBoolean(CRASH_FLAG, v).commit()
        }
    }
    /**
     * Any error reading the preferences counts as no crash, so startup falls back to the normal
     * UI.
     */
    fun hasCrashFlag(ctx: Context): Boolean = runCatching {
        ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getBoolean(CRASH_FLAG, false)
    }.getOrDefault(false)
}
