package dk.mo2.pixelmapper

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dk.mo2.pixelmapper.net.ServerConfig
import dk.mo2.pixelmapper.stub.PixelServerStub
import org.junit.rules.ExternalResource

/** Starts the server stand-in on 127.0.0.1 and saves its URL in ServerConfig, before anything polls. */
class StubRule(val stub: PixelServerStub = PixelServerStub()) : ExternalResource() {
    override fun before() {
        // The factory keeps the first test's Application in a static field (a real process has
        // only one), and the app's PixelStore would read that one's ServerConfig.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        stub.start()
        ServerConfig.set(ApplicationProvider.getApplicationContext(), stub.url)
    }

    override fun after() = stub.stop()
}
