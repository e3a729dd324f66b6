/*
 * Builds the app's top-level screen around one PixelStore view model. It collects the store's
 * connection flag and last error as Compose state, and keeps the URL being typed and the selected
 * tab in remembered local state. The chosen tab screen receives the same store. The URL field
 * starts from the value ServerConfig holds for the context. The store sees an edited URL only when
 * Connect is pressed, so typing alone never changes what it talks to.
 */
package dk.mo2.pixelmapper

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dk.mo2.pixelmapper.net.ServerConfig
import dk.mo2.pixelmapper.ui.CanvasScreen
import dk.mo2.pixelmapper.ui.OutputScreen
import dk.mo2.pixelmapper.ui.TypesScreen
import dk.mo2.pixelmapper.vm.PixelStore

/**
 * Titles in tab order: the index of each title is what the when below maps to a screen, so
 * reordering this list changes which screen a title opens.
 */
private val TABS = listOf("Canvas", "Types", "Output")

/**
 * Main screen: server URL, connection status, and the canvas, types and output screens by tab.
 */
@Composable
fun MainViewerScreen() {
    val store: PixelStore = viewModel()
    val connected by store.isConnected.collectAsState()
    val error by store.lastError.collectAsState()
    val context = LocalContext.current
    // Read from ServerConfig only on first composition; with no remember key, later saves
    // elsewhere do not refresh the field's text.
    var url by remember { mutableStateOf(ServerConfig.get(context)) }
    var tab by remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("Server URL") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Hands the field's current text to the store as typed; any normalising of the URL
            // happens in the store.
            Button(onClick = { store.setUrl(url) }, modifier = Modifier.padding(start = 8.dp)) { Text("Connect") }
        }
        Text(
            if (connected) "Connected" else "Not connected",
            color = if (connected) Color(0xFF34C759) else Color(0xFFE53935),
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        // The error line exists only while lastError is non-null, so clearing the error removes it
        // from the layout.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 8.dp))
        }
        TabRow(selectedTabIndex = tab) {
            TABS.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        // Any index other than 0 or 1 falls to the output screen; with three titles that can only
        // be index 2.
        when (tab) {
            0 -> CanvasScreen(store)
            1 -> TypesScreen(store)
            else -> OutputScreen(store)
        }
    }
}
