/*
 * Shows the Compose viewer, unless the previous run left a crash flag; then it clears the flag,
 * opens RecoveryActivity and finishes without building any UI. Each step of startup is written to
 * the AppLogger file, and a throwable raised while setting the content is recorded as a crash
 * before it propagates.
 */
package dk.mo2.pixelmapper

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import dk.mo2.pixelmapper.log.AppLogger

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A crash on the previous run sends the user to RecoveryActivity instead of the Compose UI
        if (AppLogger.hasCrashFlag(this)) {
            AppLogger.append(this, "Crash flag detected → starting RecoveryActivity")
            // Cleared before leaving, so the next launch goes to the viewer instead of looping
            // back into recovery.
            AppLogger.setCrashFlag(this, false)
            startActivity(Intent(this, RecoveryActivity::class.java))
            finish()
            return
        }

        AppLogger.append(this, "MainActivity.onCreate begin")
        try {
            setContent {
                PixelMapperTheme {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        MainViewerScreen()
                    }
                }
            }
            AppLogger.append(this, "MainActivity.onCreate end (Compose set)")
        } catch (t: Throwable) {
            AppLogger.logCrash(this, t)
            // Rethrown so the failure still propagates to the uncaught-exception handler installed
            // in PixelMapperApp.
            throw t
        }
    }
}
