/*
 * Robolectric tests of crash recovery. An uncaught exception passed to the default handler must be
 * written to the AppLogger log with its cause chain. The next MainActivity start must then clear
 * the crash flag and hand over to RecoveryActivity. RecoveryActivity must show, copy and clear the
 * log, and restart MainActivity in a new task.
 */
package dk.mo2.pixelmapper

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import dk.mo2.pixelmapper.log.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CrashRecoveryTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test fun crashCaughtByTheAppsHandlerSendsNextStartToRecovery() {
        val crash = IllegalStateException("boom", RuntimeException("root cause"))
        // Calls the process-wide default handler directly, as the runtime would for an uncaught
        // throw; the !! fails the test if no handler is set.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        val log = AppLogger.read(app)
        assertTrue(log, log.contains("=== FATAL CRASH ===\njava.lang.IllegalStateException: boom"))
        // The cause is logged under its own separator line, not only the top exception.
        assertTrue(log.contains("--- caused by ---\njava.lang.RuntimeException: root cause"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity finishes itself at start instead of staying, and its next started intent
        // targets RecoveryActivity.
        assertTrue(main.isFinishing)
        assertEquals(RecoveryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The flag is consumed once detected, and the detection itself is logged.
        assertFalse(AppLogger.hasCrashFlag(app))
        assertTrue(AppLogger.read(app).contains("Crash flag detected"))
    }

    @Test fun recoveryShowsCopiesClearsAndRetries() {
        AppLogger.append(app, "something broke")
        // Log text and flag are prepared directly, without a crash, so only RecoveryActivity's own
        // behaviour is tested.
        AppLogger.setCrashFlag(app, true)
        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        val text = recovery.findViewById<TextView>(R.id.log_text)
        assertTrue(text.text.contains("something broke"))

        recovery.findViewById<TextView>(R.id.btn_copy).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(text.text.toString(), clip.getItemAt(0).text.toString())
        assertEquals("Log copied to clipboard", ShadowToast.getTextOfLatestToast())

        recovery.findViewById<TextView>(R.id.btn_clear).performClick()
        // After clearing, the view shows the same text AppLogger.read returns when there is no
        // log.
        assertEquals("(log is empty)", text.text.toString())

        recovery.findViewById<TextView>(R.id.btn_retry).performClick()
        val next = shadowOf(recovery).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Both flags together start MainActivity as the root of a fresh task, removing the
        // recovery task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(recovery.isFinishing)
    }
}
