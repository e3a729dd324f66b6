/*
 * Persists the server base URL in a private shared-preferences file, and get returns a built-in
 * default until set has stored a value.
 */
package dk.mo2.pixelmapper.net

import android.content.Context

/** Stores the pixelmapper server base URL in shared prefs. */
object ServerConfig {
    private const val PREF_FILE = "pixelmapper"
    private const val PREF_KEY = "server_url"

    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getString(PREF_KEY, "http://172.16.30.30:5555") ?: ""

    /**
     * Trailing slashes are removed before saving, and apply writes in the background.
     */
    fun set(ctx: Context, url: String) {
        ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putString(PREF_KEY, url.trimEnd('/')).apply()
    }
}
