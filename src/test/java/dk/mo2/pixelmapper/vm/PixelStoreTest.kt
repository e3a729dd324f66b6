/*
 * Tests PixelStore against a stub holding one 4-wide pixel and one type. The store is built
 * directly on the Robolectric Application and reads the URL StubRule saved. Suspend refresh is
 * called inside runBlocking, and fire-and-forget mutations are awaited with waitFor.
 */
package dk.mo2.pixelmapper.vm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dk.mo2.pixelmapper.StubRule
import dk.mo2.pixelmapper.model.Pixel
import dk.mo2.pixelmapper.model.PixelType
import dk.mo2.pixelmapper.stub.PixelServerStub
import dk.mo2.pixelmapper.stub.Sample
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PixelStoreTest {
    @get:Rule val server = StubRule(PixelServerStub(Sample(
        pixelTypes = mapOf("rgb" to PixelType("rgb", listOf("r", "g", "b"))),
        pixels = listOf(Pixel(x = 0, y = 0, width = 4, height = 4)),
    )))
    private val stub get() = server.stub
    /**
     * Lazy, so the store is built inside the test body after StubRule has started the stub and
     * saved its URL.
     */
    private val store by lazy { PixelStore(ApplicationProvider.getApplicationContext<Application>()) }

    /**
     * Idles the main looper so posted main-thread work runs under Robolectric, repeating until the
     * condition holds or five seconds pass.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun refreshFillsStateAndFailureKeepsTheMessage() = runBlocking {
        store.refresh()
        assertEquals(listOf(4), store.pixels.value.map { it.width })
        assertEquals(setOf("rgb"), store.pixelTypes.value.keys)
        assertEquals(1, store.state.value.pixelCount)
        assertTrue(store.isConnected.value)
        assertNull(store.lastError.value)

        stub.stop()
        // With the stub stopped the refresh fails: connected turns false and lastError keeps a
        // message naming the host.
        store.refresh()
        assertFalse(store.isConnected.value)
        assertTrue(store.lastError.value!!, store.lastError.value!!.contains("127.0.0.1"))
    }

    @Test fun mutationsReachTheServerThenRefresh() {
        store.setFPS(42)
        waitFor { store.state.value.fps == 42 }
        // Checks the value reached the stub itself, not only the store's copy.
        assertEquals(42, stub.state.fps)

        store.deletePixel(stub.pixels.keys.first())
        waitFor { store.pixels.value.isEmpty() }

        store.deletePixel("nope")
        waitFor { store.lastError.value != null }
        assertTrue(store.lastError.value!!.startsWith("HTTP 404"))
        // An HTTP error still counts as connected, since the server answered.
        assertTrue(store.isConnected.value)
    }
}
