/*
 * Shows an H264StreamPlayer's output on a SurfaceView inside Compose. The player's start and stop
 * follow the life of the view's surface and of this composition.
 */
package dk.mo2.pixelmapper.ui

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import dk.mo2.pixelmapper.stream.H264StreamPlayer

/**
 * Plays the server's H264 WebSocket stream on a SurfaceView while its surface exists. A new url
 * gives a new view and player.
 */
@Composable
fun H264StreamView(url: String, modifier: Modifier) {
    // Keying on url drops the remembered player and the view when the url changes, and disposing
    // the old effect stops the old player.
    key(url) {
        val player = remember { H264StreamPlayer() }
        DisposableEffect(Unit) { onDispose { player.stop() } }
        AndroidView(modifier = modifier, factory = { ctx ->
            SurfaceView(ctx).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    // The player starts only once a Surface exists, so it never decodes without a
                    // target.
                    override fun surfaceCreated(holder: SurfaceHolder) = player.start(url, holder.surface)
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    override fun surfaceDestroyed(holder: SurfaceHolder) = player.stop()
                })
            }
        })
    }
}
