/*
 * Wraps the pixelmapper server's JSON HTTP API in suspend functions that all go through the
 * private raw call. raw joins the provider's base URL with a path and sends an optional JSON body
 * on the IO dispatcher. It returns the response text, or throws when the status is not a success,
 * and the typed methods decode that text with one shared lenient Json instance. Because baseUrl is
 * read on every request, a changed server address takes effect on the next call without rebuilding
 * the client.
 */
package dk.mo2.pixelmapper.net

import dk.mo2.pixelmapper.model.Pixel
import dk.mo2.pixelmapper.model.PixelType
import dk.mo2.pixelmapper.model.ServerState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the pixelmapper server.
 *
 * [baseUrl] is a provider returning the current server base URL, e.g.
 * "http://172.16.30.30:5555" (trailing slash tolerated).
 */
class PixelMapperClient(private val baseUrl: () -> String) {

    /**
     * ignoreUnknownKeys lets decoding survive extra server fields, and encodeDefaults makes
     * outgoing Pixel bodies include fields that still hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * One client is shared so connections are reused, and the timeouts bound a stalled server at 5
     * s to connect and 8 s per read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
    private val JSON_MT = "application/json".toMediaType()

    // ---- low-level ----
    private suspend fun raw(method: String, path: String, body: JsonElement? = null): String =
        withContext(Dispatchers.IO) {
            val url = baseUrl().trimEnd('/') + path
            // A null body sends no request body, which OkHttp requires for GET.
            val rb = body?.toString()?.toRequestBody(JSON_MT)
            val req = Request.Builder().url(url).method(method, rb).build()
            // use closes the response once its body has been read.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}$method $url")
                resp.body?.string() ?: ""
            }
        }

    // ---- pixels ----
    suspend fun getPixels(): List<Pixel> =
        json.decodeFromString(raw("GET", "/api/pixels"))

    suspend fun addPixel(p: Pixel): Pixel =
        json.decodeFromString(raw("POST", "/api/pixels", json.encodeToJsonElement(Pixel.serializer(), p)))

    /**
     * The server picks the target by p.id in the path, while the body carries the whole pixel.
     */
    suspend fun updatePixel(p: Pixel): Pixel =
        json.decodeFromString(raw("PUT", "/api/pixels/${p.id}", json.encodeToJsonElement(Pixel.serializer(), p)))

    suspend fun deletePixel(id: String) {
        raw("DELETE", "/api/pixels/$id")
    }

    suspend fun batchCreate(ps: List<Pixel>) {
        raw("POST", "/api/pixels/batch-create", buildJsonObject {
            put("pixels", json.encodeToJsonElement(ListSerializer(Pixel.serializer()), ps))
        })
    }

    suspend fun batchDelete(ids: List<String>) {
        raw("POST", "/api/pixels/batch-delete", buildJsonObject {
            put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
        })
    }

    // ---- server control / state ----
    suspend fun getState(): ServerState =
        json.decodeFromString(raw("GET", "/api/state"))

    suspend fun startOutput() { raw("POST", "/api/output/start", JsonObject(emptyMap())) }
    suspend fun stopOutput() { raw("POST", "/api/output/stop", JsonObject(emptyMap())) }
    suspend fun setFPS(fps: Int) { raw("POST", "/api/fps", buildJsonObject { put("fps", fps) }) }
    /**
     * A null type is sent as an explicit JSON null rather than being left out.
     */
    suspend fun setTestAnim(type: String?) {
        raw("POST", "/api/test-anim", buildJsonObject { put("type", JsonPrimitive(type)) })
    }

    // ---- reference data ----
    suspend fun getPixelTypes(): Map<String, PixelType> =
        json.decodeFromString(raw("GET", "/api/pixel-types"))

    suspend fun getTestAnimParams(): Map<String, Double> =
        json.decodeFromString(raw("GET", "/api/test-anim-params"))

    suspend fun setTestAnimParams(params: Map<String, Double>) {
        // Each map entry becomes its own top-level numeric field in the body.
        raw("POST", "/api/test-anim-params", buildJsonObject { params.forEach { (k, v) -> put(k, v) } })
    }
}
