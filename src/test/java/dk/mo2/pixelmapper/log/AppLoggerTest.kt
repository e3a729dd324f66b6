/*
 * Tests AppLogger through its log.txt in the app's files directory: rotation past the size cap,
 * reading with no file, and clearing both the log and the crash flag.
 */
package dk.mo2.pixelmapper.log

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val file = File(app.filesDir, "log.txt")

    @Test fun rotatesPastTheCapKeepingTheLastHalf() {
        // Starts with 270 KiB of old text. One append must leave a [ROTATED] marker followed by
        // the last 128 KiB of the old text (58 KiB of x, then all 70 KiB of y), then the new line.
        file.writeText("x".repeat(200 * 1024) + "y".repeat(70 * 1024))
        AppLogger.append(app, "after")
        val text = file.readText()
        assertTrue(text.startsWith("[ROTATED]\n" + "x".repeat(128 * 1024 - 70 * 1024) + "y"))
        assertTrue(text.endsWith("] after\n"))
        assertTrue(text.length < 132 * 1024)
    }

    @Test fun readOfNoLogAndClearAlsoClearingTheFlag() {
        file.delete() // the app's start line
        assertEquals("(log is empty)", AppLogger.read(app))
        AppLogger.append(app, "hello")
        AppLogger.setCrashFlag(app, true)
        AppLogger.clear(app)
        assertFalse(file.exists())
        assertFalse(AppLogger.hasCrashFlag(app))
        assertEquals("(log is empty)", AppLogger.read(app))
    }
}
