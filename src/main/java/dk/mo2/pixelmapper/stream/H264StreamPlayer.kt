package dk.mo2.pixelmapper.stream

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * WebSocket-плеер для H264 fragmented MP4 от PixelMapper сервера.
 *
 * Flow:
 * 1. WS connect → бинарное сообщение с init segment (moov с avcC).
 * 2. Парсим → конфиг MediaCodec (video/avc + SPS/PPS).
 * 3. Каждое следующее бинарное = mdat → AVCC samples → Annex B →
 *    `codec.queueInputBuffer` → `releaseOutputBuffer(render=true)`
 *    → кадр идёт на переданный Surface.
 * 4. Каждые 15 секунд heartbeat `"hb"`.
 */
class H264StreamPlayer {
  /**
   * A read timeout of 0 disables it, so a quiet stream is not dropped. Pings keep the connection
   * alive.
   */
  private val http = OkHttpClient.Builder()
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .pingInterval(20, TimeUnit.SECONDS)
    .build()
  private val parser = FmpParser()

  private var ws: WebSocket? = null
  private var codec: MediaCodec? = null
  @Volatile
  private var configured = false
  private var heartbeatJob: Thread? = null

  /// Подключается к url и рендерит на переданную surface.
  /// Асинхронно — возвращает сразу, не блокирует UI.
  @Synchronized
  fun start(url: String, surface: Surface) {
    // Stop first, so a restart never leaves the old socket, heartbeat thread or decoder running.
    stop()
    this.surface = surface
    val req = Request.Builder().url(url).build()
    ws = http.newWebSocket(req, object : WebSocketListener() {
      // Parsing and decoding run on the socket's callback thread, not the UI thread, under the
      // player's lock, and only for the current socket: a closing old one is ignored.
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        synchronized(this@H264StreamPlayer) { if (webSocket === ws) handleBinary(bytes.toByteArray()) }
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      }
    })
    // Heartbeat thread ("hb" каждые 15 с).
    heartbeatJob = Thread({
      try {
        while (!Thread.currentThread().isInterrupted) {
          Thread.sleep(15_000)
          ws?.send("hb")
        }
      } catch (e: InterruptedException) { /* exit */ }
    }, "h264-hb").apply { isDaemon = true; start() }
  }

  @Synchronized
  fun stop() {
    heartbeatJob?.interrupt()
    heartbeatJob = null
    // Close errors are ignored so teardown always reaches decoder release.
    try { ws?.close(1000, "stop") } catch (_: Throwable) {}
    ws = null
    try { codec?.stop() } catch (_: Throwable) {}
    try { codec?.release() } catch (_: Throwable) {}
    codec = null
    configured = false
    surface = null
  }

  private var surface: Surface? = null

  private fun handleBinary(data: ByteArray) {
    parser.parse(data,
      onInit = { sps, pps, nalLen -> ensureCodec(sps, pps, nalLen) },
      onSample = { annexB -> feed(annexB) },
    )
  }

  private fun ensureCodec(sps: ByteArray, pps: ByteArray, nalLen: Int) {
    // Only the first init configures the decoder. Later moov boxes change only the parser's length
    // size.
    if (configured) return
    // Without a surface the init is dropped, and samples are then ignored because codec stays
    // null.
    val surf = surface ?: return
    // 480x270 is only a hint. The real frame size comes from the SPS in csd-0.
    val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 480, 270).apply {
      // Start codes are prefixed here to match the Annex B samples.
      setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + sps))
      setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + pps))
    }
    val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    c.configure(fmt, surf, null, 0)
    c.start()
    codec = c
    configured = true
  }

  private fun feed(annexB: ByteArray) {
    val c = codec ?: return
    // Drain output by render=true (timestamps ignored — play as fast as decoded).
    drainOutput(c)
    // Push input
    val inIdx = try { c.dequeueInputBuffer(10_000) } catch (_: Throwable) { -1 }
    if (inIdx < 0) return
    val inBuf = c.getInputBuffer(inIdx) ?: return
    inBuf.clear()
    inBuf.put(annexB)
    // Every sample is queued with timestamp 0.
    try { c.queueInputBuffer(inIdx, 0, annexB.size, 0, 0) } catch (_: Throwable) {}
    drainOutput(c)
  }

  private fun drainOutput(c: MediaCodec) {
    val info = MediaCodec.BufferInfo()
    try {
      while (true) {
        // A timeout of 0 never blocks, and any negative status ends the loop.
        val outIdx = c.dequeueOutputBuffer(info, 0)
        if (outIdx < 0) break
        c.releaseOutputBuffer(outIdx, /* render */ true)
      }
    } catch (_: Throwable) {}
  }
}
