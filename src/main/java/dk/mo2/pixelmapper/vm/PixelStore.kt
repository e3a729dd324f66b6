/*
 * Keeps server data in state flows for the UI, refreshed by a loop in viewModelScope that starts
 * on construction and repeats every two seconds. Each refresh fetches pixels, pixel types and
 * state in that order, and marks the store connected only when all three succeed. Any exception
 * clears the connected flag and records its message. Mutations and URL changes trigger an
 * immediate refresh.
 */
package dk.mo2.pixelmapper.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.mo2.pixelmapper.model.Pixel
import dk.mo2.pixelmapper.model.PixelType
import dk.mo2.pixelmapper.model.ServerState
import dk.mo2.pixelmapper.net.PixelMapperClient
import dk.mo2.pixelmapper.net.ServerConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Live server state: polls a snapshot every 2 s. */
class PixelStore(app: Application) : AndroidViewModel(app) {

    private val client = PixelMapperClient { ServerConfig.get(app) }

    private val _pixels = MutableStateFlow<List<Pixel>>(emptyList())
    val pixels: StateFlow<List<Pixel>> = _pixels.asStateFlow()

    private val _pixelTypes = MutableStateFlow<Map<String, PixelType>>(emptyMap())
    val pixelTypes: StateFlow<Map<String, PixelType>> = _pixelTypes.asStateFlow()

    private val _state = MutableStateFlow(ServerState.unknown)
    val state: StateFlow<ServerState> = _state.asStateFlow()

    private val _connected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private var pollJob: Job? = null

    init { start() }

    fun start() {
        // Cancelling the previous loop stops a second call from running two polling loops side by
        // side.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                refresh()
                // The wait starts after the refresh finishes, so each cycle takes two seconds plus
                // the request time.
                delay(2000)
            }
        }
    }

    suspend fun refresh() {
        try {
            // If a later fetch fails, the earlier flows keep their new values while the later ones
            // stay stale.
            _pixels.value = client.getPixels()
            _pixelTypes.value = client.getPixelTypes()
            _state.value = client.getState()
            _connected.value = true
            _lastError.value = null
        } catch (e: Exception) {
            _connected.value = false
            _lastError.value = e.message
        }
    }

    /** Change server URL, persist it, and reconnect immediately. */
    fun setUrl(url: String) {
        ServerConfig.set(getApplication(), url)
        // This one-off refresh runs alongside the polling loop, which keeps going.
        viewModelScope.launch { refresh() }
    }

    // ── Mutations ──────────────────────────────────────────────────────────
    fun startOutput() = mutate { client.startOutput() }
    fun stopOutput() = mutate { client.stopOutput() }
    fun setFPS(f: Int) = mutate { client.setFPS(f) }
    fun setTestAnim(t: String?) = mutate { client.setTestAnim(t) }
    fun deletePixel(id: String) = mutate { client.deletePixel(id) }

    private fun mutate(op: suspend () -> Unit) {
        viewModelScope.launch {
            // If op throws, the refresh is skipped and the connected flag is left unchanged.
            try { op(); refresh() } catch (e: Exception) { _lastError.value = e.message }
        }
    }
}
