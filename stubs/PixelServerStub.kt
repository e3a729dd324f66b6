/*
 * Stand-in for the pixelmapper server, the server that drives the LED output: not that server,
 * only the HTTP API that PixelMapperClient calls and the /ws/stream video WebSocket that
 * H264StreamPlayer reads, served on 127.0.0.1 by okhttp's MockWebServer for the tests and the
 * start command. It keeps what it is sent: pixels, pixel types, output state, test-animation
 * parameters; it streams the video NAL units it is given.
 */
package dk.mo2.pixelmapper.stub

import dk.mo2.pixelmapper.model.Pixel
import dk.mo2.pixelmapper.model.PixelType
import dk.mo2.pixelmapper.model.ServerState
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** What the stand-in starts with; NAL units are hex, each frame a list of them. */
@Serializable
data class Sample(
    val pixelTypes: Map<String, PixelType> = emptyMap(),
    val pixels: List<Pixel> = emptyList(),
    val videoW: Int = 0,
    val videoH: Int = 0,
    val sps: String = "",
    val pps: String = "",
    val frames: List<List<String>> = emptyList(),
)

class PixelServerStub(sample: Sample = Sample()) : Dispatcher() {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = MockWebServer().also { it.dispatcher = this }
    private var nextId = 1

    val pixels = LinkedHashMap<String, Pixel>()
    val pixelTypes = LinkedHashMap(sample.pixelTypes)
    var state = ServerState(videoW = sample.videoW, videoH = sample.videoH)
    val testAnimParams = LinkedHashMap<String, Double>()
    val sps = hex(sample.sps)
    val pps = hex(sample.pps)
    val frames = sample.frames.map { f -> f.map(::hex) }

    init { sample.pixels.forEach(::add) }

    val url get() = "http://127.0.0.1:${server.port}"

    fun start() = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    fun stop() = server.shutdown()

    private fun add(p: Pixel): Pixel = p.copy(id = "px${nextId++}").also { pixels[it.id] = it }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringBefore('?')
        val body = request.body.readUtf8()
        val obj by lazy { json.parseToJsonElement(body).jsonObject }
        val id = path.removePrefix("/api/pixels/")
        // Each reply is its JSON; calls that answer nothing give Unit, sent as {}
        val reply: Any = when (request.method + " " + path) {
            "GET /ws/stream" -> return MockResponse().withWebSocketUpgrade(Stream())
            "GET /api/pixels" -> json.encodeToString(pixels.values.toList())
            "POST /api/pixels" -> json.encodeToString(add(json.decodeFromString(body)))
            "POST /api/pixels/batch-create" ->
                json.encodeToString(obj["pixels"]!!.jsonArray.map { add(json.decodeFromJsonElement(Pixel.serializer(), it)) })
            "POST /api/pixels/batch-delete" ->
                obj["ids"]!!.jsonArray.forEach { pixels.remove(it.jsonPrimitive.content) }
            "PUT /api/pixels/$id" -> if (id in pixels) {
                json.encodeToString(json.decodeFromString<Pixel>(body).copy(id = id).also { pixels[id] = it })
            } else null
            "DELETE /api/pixels/$id" -> pixels.remove(id)?.let { json.encodeToString(it) }
            "GET /api/state" -> json.encodeToString(state.copy(pixelCount = pixels.size))
            "POST /api/output/start" -> { state = state.copy(running = true) }
            "POST /api/output/stop" -> { state = state.copy(running = false) }
            "POST /api/fps" -> { state = state.copy(fps = obj["fps"]!!.jsonPrimitive.int) }
            "POST /api/test-anim" -> { state = state.copy(testAnimType = obj["type"]?.jsonPrimitive?.contentOrNull) }
            "GET /api/pixel-types" -> json.encodeToString(pixelTypes.toMap())
            "GET /api/test-anim-params" -> json.encodeToString(testAnimParams.toMap())
            "POST /api/test-anim-params" -> testAnimParams.putAll(json.decodeFromString<Map<String, Double>>(body))
            else -> null
        } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply as? String ?: "{}")
    }

    /** /ws/stream: the init segment (moov with avcC), then an mdat per frame at the state's fps. */
    private inner class Stream : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            thread(isDaemon = true) {
                var ok = webSocket.send(okio.ByteString.of(*initSegment()))
                var i = 0
                while (ok && frames.isNotEmpty()) {
                    ok = webSocket.send(okio.ByteString.of(*box("mdat", frames[i++ % frames.size].map { u32(it.size) + it })))
                    Thread.sleep(1000L / state.fps.coerceAtLeast(1))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private fun initSegment(): ByteArray {
        val avcC = box("avcC", listOf(byteArrayOf(1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte()),
            u16(sps.size), sps, byteArrayOf(1), u16(pps.size), pps))
        // VisualSampleEntry fields: reserved, data reference index, width and height among zeros
        val entry = ByteArray(78).also { it[7] = 1; u16(state.videoW).copyInto(it, 24); u16(state.videoH).copyInto(it, 26) }
        val stsd = box("stsd", listOf(ByteArray(4), u32(1), box("avc1", listOf(entry, avcC))))
        return listOf("stbl", "minf", "mdia", "trak", "moov").fold(stsd) { inner, type -> box(type, listOf(inner)) }
    }

    private fun box(type: String, parts: List<ByteArray>): ByteArray = ByteArrayOutputStream().run {
        write(u32(8 + parts.sumOf { it.size })); write(type.toByteArray()); parts.forEach(::write); toByteArray()
    }

    private fun u32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun u16(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())

    companion object {
        fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** The sample data in stubs/, for the start command. */
        fun sample(): Sample = Json.decodeFromString(File("stubs/sample.json").readText())
    }
}
