/*
 * Draws the configured pixels as outlined rectangles, scaled to fit the screen, over a faint live
 * video layer when a stream URL is present. It collects the store's pixel list and server state,
 * derives a logical canvas size from the furthest pixel edges, and maps every pixel into screen
 * space with one uniform scale plus centring offsets. The stream URL is recomputed only when the
 * server state changes.
 */
package dk.mo2.pixelmapper.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dk.mo2.pixelmapper.net.ServerConfig
import dk.mo2.pixelmapper.net.streamWsUrl
import dk.mo2.pixelmapper.vm.PixelStore
import kotlin.math.max
import kotlin.math.min

@Composable
fun CanvasScreen(store: PixelStore) {
    val pixels by store.pixels.collectAsState()
    val serverState by store.state.collectAsState()
    val context = LocalContext.current

    // URL потока пересчитываем при каждой смене serverState.
    val streamUrl = remember(serverState) { streamWsUrl(ServerConfig.get(context)) }

    // Канвас: bounds по самому правому/нижнему пикселю.
    val (canvasW, canvasH) = run {
        // The canvas extent is the largest right and bottom edge; for example, pixels at
        // x=0,width=100 and x=300,width=50 give w=350.
        var w = 0; var h = 0
        for (p in pixels) {
            w = max(w, p.x + p.width)
            h = max(h, p.y + p.height)
        }
        // With no positive extent, the size falls back to the video size, at least 480x270, so the
        // scale below never divides by zero.
        if (w <= 0 || h <= 0) {
            w = max(serverState.videoW, 480); h = max(serverState.videoH, 270)
        }
        w to h
    }

    Box(Modifier.fillMaxSize().padding(8.dp)) {
        if (pixels.isEmpty()) {
            Text(
                "No pixels \u2014 connect to a server with pixels configured.",
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Видео слой под Canvas.
            // Альфа 0.35, чтоб Canvas-пиксели (с обводкой) читались поверх.
            if (streamUrl != null) {
                // The video is placed first in the Box, so the Canvas is drawn over it.
                H264StreamView(
                    url = streamUrl,
                    modifier = Modifier.fillMaxSize().alpha(0.35f),
                )
            }
            Canvas(Modifier.fillMaxSize().align(Alignment.Center)) {
                // One scale is used for both axes to keep the aspect ratio; a 1000x540 area with a
                // 480x270 canvas gives min(2.08, 2) = 2.
                val scale = min(
                    size.width / canvasW.toFloat(),
                    size.height / canvasH.toFloat(),
                )
                // This centres the leftover space; in that example ox = (1000 - 960) / 2 = 20 and
                // oy = 0.
                val ox = (size.width - canvasW * scale) / 2f
                val oy = (size.height - canvasH * scale) / 2f

                val fill = Color(0xFF6C5CE7).copy(alpha = 0.35f)
                val stroke = Color.White.copy(alpha = 0.5f)
                pixels.forEach { px ->
                    val x = (ox + px.x * scale)
                    val y = (oy + px.y * scale)
                    // Each drawn side is at least 2 px, so tiny pixels stay visible after scaling
                    // down.
                    val w = max(2f, px.width * scale)
                    val h = max(2f, px.height * scale)
                    drawRect(color = fill, topLeft = Offset(x, y), size = Size(w, h))
                    drawRect(
                        color = stroke, topLeft = Offset(x, y), size = Size(w, h),
                        style = Stroke(width = 0.5f),
                    )
                }
            }
        }
    }
}
