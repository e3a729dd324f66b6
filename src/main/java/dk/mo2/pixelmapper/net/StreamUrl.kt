package dk.mo2.pixelmapper.net

/**
 * Derive the WebSocket stream URL from the configured http base
 * (http://host:port → ws://host:port/ws/stream).
 */
fun streamWsUrl(httpBase: String): String? {
    val b = httpBase.trim().trimEnd('/')
    return when {
        b.startsWith("https://") -> "wss://" + b.substring(8) + "/ws/stream"
        b.startsWith("http://") -> "ws://" + b.substring(7) + "/ws/stream"
        else -> null
    }
}
