/*
 * Plain JUnit tests of PixelMapperClient against a PixelServerStub started in the field
 * initializer and stopped after each test. The client's URL lambda returns the stub URL with a
 * trailing slash, so every call must still build correct paths from it. Coverage includes pixel
 * CRUD and batch calls, output state, test-animation settings, pixel types, and HTTP errors.
 */
package dk.mo2.pixelmapper.net

import dk.mo2.pixelmapper.model.Pixel
import dk.mo2.pixelmapper.model.PixelType
import dk.mo2.pixelmapper.stub.PixelServerStub
import dk.mo2.pixelmapper.stub.Sample
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PixelMapperClientTest {
    private val stub = PixelServerStub(Sample(pixelTypes = mapOf("rgb" to PixelType("rgb", listOf("r", "g", "b"))))).start()
    private val client = PixelMapperClient { stub.url + "/" }

    @After fun stop() = stub.stop()

    @Test fun pixelsStateTypesAndParams() = runBlocking {
        // A pixel sent with no id comes back with a non-empty id given by the server.
        val a = client.addPixel(Pixel(x = 1, y = 2, width = 3, height = 4))
        assertTrue(a.id.isNotEmpty())
        assertEquals(a.copy(width = 30), client.updatePixel(a.copy(width = 30)))
        client.batchCreate(listOf(Pixel(x = 5, y = 5, width = 1, height = 1), Pixel(x = 6, y = 6, width = 1, height = 1)))
        val all = client.getPixels()
        // The stub keeps insertion order, so the updated first pixel leads and the two
        // batch-created pixels follow in the order sent.
        assertEquals(listOf(a.copy(width = 30)), all.take(1))
        assertEquals(listOf(5, 6), all.drop(1).map { it.x })
        client.deletePixel(a.id)
        client.batchDelete(all.drop(1).map { it.id })
        assertEquals(emptyList<Pixel>(), client.getPixels())

        client.startOutput()
        client.setFPS(25)
        client.setTestAnim("rain")
        var state = client.getState()
        assertEquals(Triple(true, 25, "rain"), Triple(state.running, state.fps, state.testAnimType))
        client.stopOutput()
        // Passing null must clear the animation type on the server, not send a string.
        client.setTestAnim(null)
        state = client.getState()
        assertEquals(false, state.running)
        assertNull(state.testAnimType)

        client.setTestAnimParams(mapOf("speed" to 1.5, "scale" to 2.0))
        assertEquals(mapOf("speed" to 1.5, "scale" to 2.0), client.getTestAnimParams())
        assertEquals(listOf("r", "g", "b"), client.getPixelTypes()["rgb"]!!.channels)
    }

    @Test fun httpErrorIsAnException() = runBlocking {
        val e = runCatching { client.deletePixel("nope") }.exceptionOrNull()
        // A non-success reply surfaces as an exception whose message starts with the status, here
        // the stub's 404 for an unknown id.
        assertTrue(e.toString(), e!!.message!!.startsWith("HTTP 404"))
    }
}
