/*
 * Logs the version, API level and device at process start, then chains an uncaught-exception
 * handler that records the crash and sets the flag before passing control to any earlier handler.
 */
package dk.mo2.pixelmapper

import android.app.Application
import dk.mo2.pixelmapper.log.AppLogger

class PixelMapperApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLogger.append(this, "App started — VERSION_NAME=${BuildConfig.VERSION_NAME} API=${android.os.Build.VERSION.SDK_INT} model=${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            AppLogger.logCrash(this, e)
            prev?.uncaughtException(t, e)
        }
    }
}
