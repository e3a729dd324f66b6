/*
 * Compose UI tests of MainActivity under Robolectric, talking over real HTTP to PixelServerStub on
 * 127.0.0.1. Rule order matters: StubRule (order 0) starts the stub and saves its URL before the
 * activity rule (order 1) launches the app. This lets the app's first fetch reach the stub.
 * Helpers type into the screen's one editable field and press Connect. Server replies arrive
 * asynchronously, so waits poll the semantics tree with a five-second limit.
 */
package dk.mo2.pixelmapper

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dk.mo2.pixelmapper.log.AppLogger
import dk.mo2.pixelmapper.model.Pixel
import dk.mo2.pixelmapper.model.PixelType
import dk.mo2.pixelmapper.net.ServerConfig
import dk.mo2.pixelmapper.stub.PixelServerStub
import dk.mo2.pixelmapper.stub.Sample
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Two types whose order and channel lists the types test checks; the SPS, PPS and single
     * two-NAL frame feed the video test.
     */
    private val sample = Sample(
        pixelTypes = mapOf(
            "rgbw" to PixelType("rgbw", listOf("r", "g", "b", "w")),
            "dimmer" to PixelType("dimmer", listOf("i")),
        ),
        sps = "67 42 c0 1e", pps = "68 ce 3c 80", frames = listOf(listOf("65 88 84", "06 05 ff")),
    )
    @get:Rule(order = 0) val server = StubRule(PixelServerStub(sample))
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val stub get() = server.stub

    private fun waitForText(text: String) =
        app.waitUntil(5_000) { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * performTextReplacement replaces the field's whole text, so each call leaves exactly the
     * given URL.
     */
    private fun connect(url: String) {
        app.onNode(hasSetTextAction()).performTextReplacement(url)
        app.onNodeWithText("Connect").performClick()
    }

    /**
     * Substring match, so any text containing "No pixels" counts as the empty-canvas message.
     */
    private fun noPixelsShown() = app.onAllNodes(hasText("No pixels", substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The canvas must first show no pixels. A pixel is then added only on the stub, and Connect is
     * pressed with the same URL. Within five seconds the empty message must be gone.
     */
    private fun showPixels() {
        waitForText("Connected")
        assertTrue(noPixelsShown())
        stub.pixels["a"] = Pixel("a", 0, 0, 10, 10)
        connect(stub.url)
        app.waitUntil(5_000) { !noPixelsShown() }
    }

    @Test fun startLogsAndShowsConnectedMainScreen() {
        waitForText("Connected")
        val log = AppLogger.read(app.activity)
        assertTrue(log, log.contains("App started — VERSION_NAME=${BuildConfig.VERSION_NAME}"))
        assertTrue(log.contains("MainActivity.onCreate end (Compose set)"))
    }

    @Test fun serverUrlIsSavedWithoutSlashAndRefreshed() {
        waitForText("Connected")
        // An address the stub does not serve must turn the status to Not connected. The error
        // line, a text node other than the editable field, must name that address.
        connect("http://127.0.0.1:1/")
        waitForText("Not connected")
        app.onNode(hasText("127.0.0.1:1", substring = true) and !hasSetTextAction()).assertExists()
        connect(stub.url + "/")
        waitForText("Connected")
        // The URL typed with a trailing slash is saved without it.
        assertEquals(stub.url, ServerConfig.get(app.activity))
    }

    @Test fun canvasShowsNoPixelsThenDraws() {
        showPixels()
    }

    @Test fun typesAreListedByNameWithChannels() {
        app.onNodeWithText("Types").performClick()
        waitForText("rgbw")
        app.onNodeWithText("r, g, b, w").assertExists()
        // Compares vertical positions: types must appear sorted by name (dimmer before rgbw), each
        // name above its channel line.
        val top = { name: String -> app.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("dimmer") < top("i"))
        assertTrue(top("i") < top("rgbw"))
    }

    @Test fun outputStartsPicksPatternAndShowsPixelCount() {
        stub.pixels["a"] = Pixel("a", 0, 0, 10, 10)
        stub.pixels["b"] = Pixel("b", 20, 0, 10, 10)
        app.onNodeWithText("Types").performClick()
        app.onNodeWithText("Output").performClick()
        // Changed only on the stub, so the FPS shown after Start must come from a state fetch made
        // after this point.
        stub.state = stub.state.copy(fps = 12, testAnimType = "rain") // set by another client
        app.onNodeWithText("Start").performClick()
        waitForText("Stop")
        assertTrue(stub.state.running)
        app.onNodeWithText("Pixels: 2").assertExists()
        app.onNodeWithText("FPS: 12").assertExists()
        // The pattern control shows the current pattern. Clicking it, then another name, must send
        // that name to the stub, which is polled because the request is asynchronous.
        app.onNodeWithText("rain").performClick()
        app.onNodeWithText("red").performClick()
        app.waitUntil(5_000) { stub.state.testAnimType == "red" }
        app.onNodeWithText("red").performClick()
        // Choosing none must reach the stub as a null animation type.
        app.onNodeWithText("none").performClick()
        app.waitUntil(5_000) { stub.state.testAnimType == null }
    }

    @Test fun videoUnderCanvasIsDecodedFromTheStream() {
        val input = ByteArrayOutputStream()
        var configured = false
        // Registers a fake avc decoder for Robolectric: process appends every input buffer the app
        // queues to input, and onConfigured records whether a Surface was given.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(inBuf: java.nio.ByteBuffer, outBuf: java.nio.ByteBuffer) =
                synchronized(input) { input.write(ByteArray(inBuf.remaining()).also { inBuf.get(it) }) }
            override fun onConfigured(f: android.media.MediaFormat, s: Surface?, c: android.media.MediaCrypto?, flags: Int) {
                configured = s != null
            }
        }))
        showPixels()
        // The host's part: SurfaceView's surface comes into being
        val view = findSurfaceView(app.activity.window.decorView)!!
        val surface = Surface(SurfaceTexture(0))
        // A dynamic proxy implements SurfaceHolder, answering getSurface with the surface and null
        // for any other call.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
        // Invokes the callbacks H264StreamView registered on the view's holder, so player.start
        // runs as if the surface had been created.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        // The sample frame's two NAL units, each behind a 00 00 00 01 start code; these bytes must
        // be the first the decoder receives.
        val frame = PixelServerStub.hex("00 00 00 01 65 88 84 00 00 00 01 06 05 ff")
        app.waitUntil(10_000) { synchronized(input) { input.size() >= frame.size } }
        assertTrue(configured)
        assertArrayEquals(frame, synchronized(input) { input.toByteArray().copyOf(frame.size) })
    }

    /**
     * Depth-first walk of the view tree returning the first SurfaceView found, or null if there is
     * none.
     */
    private fun findSurfaceView(v: View): SurfaceView? = v as? SurfaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findSurfaceView(g.getChildAt(it)) } }
}
