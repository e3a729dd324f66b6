/*
 * Renders the output controls for a PixelStore and recomposes whenever the store's state flow
 * emits, reading running, fps, testAnimType and pixelCount from it. User actions go back to the
 * store through startOutput, stopOutput, setFPS and setTestAnim. The Running label and the
 * Start/Stop button read the store's state directly. The FPS slider and the pattern picker keep
 * local copies that are reseeded from state. This lets the slider move freely during a drag and
 * send a single setFPS when it is released.
 */
package dk.mo2.pixelmapper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dk.mo2.pixelmapper.vm.PixelStore

/**
 * Test pattern names offered in the picker; "none" clears the test pattern.
 */
private val PATTERNS = listOf(
    "none", "red", "green", "blue", "white", "organic", "organic_white", "rain", "vstripes", "hstripes",
    "checker", "chase", "comet", "breathing", "sparkles", "radial",
)

/**
 * Output control screen: start/stop, FPS and test pattern selection.
 */
@Composable
fun OutputScreen(store: PixelStore) {
    // collectAsState subscribes for as long as this composable is in composition, and each new
    // state value recomposes the readers below.
    val state by store.state.collectAsState()
    // This is seeded from the store again whenever state.fps changes, so the slider follows the
    // server. It is raised to 1 to fit the slider's range, so a stored 0 shows as 1.
    var fps by remember(state.fps) { mutableFloatStateOf(state.fps.toFloat().coerceAtLeast(1f)) }
    // A null pattern is shown as "none". Like fps, this is seeded again when the server's pattern
    // changes.
    var anim by remember(state.testAnimType) { mutableStateOf(state.testAnimType ?: "none") }
    // Menu visibility is purely local and not keyed to state, so it survives store updates.
    var animMenuOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Output", style = MaterialTheme.typography.titleMedium)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (state.running) "Running" else "Stopped", modifier = Modifier.padding(end = 12.dp))
            // The click picks start or stop from the running value seen at the last recomposition.
            // The label, text and colour flip only when the store's state reports a new running
            // value.
            Button(
                onClick = { if (state.running) store.stopOutput() else store.startOutput() },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (state.running) Color(0xFFE53935) else Color(0xFF34C759),
                ),
            ) { Text(if (state.running) "Stop" else "Start") }
        }

        Text("FPS: ${fps.toInt()}")
        // With steps = 58 between the ends of 1..60, the slider snaps to 60 positions, the whole
        // numbers 1 through 60, so toInt loses nothing. onValueChange only updates the local
        // value, and setFPS is called once when the drag or tap ends.
        Slider(
            value = fps,
            onValueChange = { fps = it },
            onValueChangeFinished = { store.setFPS(fps.toInt()) },
            valueRange = 1f..60f,
            steps = 58,
        )

        Text("Test pattern", style = MaterialTheme.typography.titleSmall)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { animMenuOpen = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(anim) }
            DropdownMenu(
                expanded = animMenuOpen,
                onDismissRequest = { animMenuOpen = false },
            ) {
                // Picking an entry updates the button label at once and closes the menu. "none" is
                // sent as null, which matches how a null pattern is displayed.
                PATTERNS.forEach { p ->
                    DropdownMenuItem(
                        text = { Text(p) },
                        onClick = {
                            anim = p
                            animMenuOpen = false
                            store.setTestAnim(if (p == "none") null else p)
                        },
                    )
                }
            }
        }

        // The pixel count is shown straight from state, with no local copy.
        Text(
            "Pixels: ${state.pixelCount}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
