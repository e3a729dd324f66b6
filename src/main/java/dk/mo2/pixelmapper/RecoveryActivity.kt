/*
 * Loads the log text through AppLogger when the screen is created and wires each button back to
 * it. Copy puts the displayed text on the clipboard. Clear deletes the log and the flag, then
 * reloads the text. Retry clears the flag and relaunches MainActivity.
 */
package dk.mo2.pixelmapper

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import dk.mo2.pixelmapper.log.AppLogger

// Plain Activity (no Compose) that shows the crash log and lets the user copy, clear or retry.
class RecoveryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery)

        val logText = findViewById<TextView>(R.id.log_text)
        logText.text = AppLogger.read(this)

        findViewById<Button>(R.id.btn_copy).setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("PixelMapper crash log", logText.text))
            Toast.makeText(this, "Log copied to clipboard", Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.btn_retry).setOnClickListener {
            AppLogger.setCrashFlag(this, false)
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }

        findViewById<Button>(R.id.btn_clear).setOnClickListener {
            AppLogger.clear(this)
            // Re-read after clearing, so the view shows AppLogger's "(log is empty)" placeholder
            // instead of the deleted text.
            logText.text = AppLogger.read(this)
        }
    }
}
