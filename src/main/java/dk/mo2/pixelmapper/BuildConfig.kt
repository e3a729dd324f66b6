/*
 * Supplies the version name written to the log when the app process starts.
 */
package dk.mo2.pixelmapper

object BuildConfig { val VERSION_NAME: String = "0.2.x" }
