/*
 * Shows a titled, scrollable list of the store's pixel types, read from its pixelTypes state flow
 * so the list recomposes whenever a new map is emitted. Entries are sorted by name, and each shows
 * the name above its channels.
 */
package dk.mo2.pixelmapper.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.mo2.pixelmapper.vm.PixelStore

@Composable
fun TypesScreen(store: PixelStore) {
    val types by store.pixelTypes.collectAsState()
    // Only the map's values are listed, re-sorted by name on every recomposition.
    val sorted = types.values.sortedBy { it.name }

    Column(Modifier.fillMaxWidth()) {
        Text(
            text = "Pixel Types",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp)
        )
        LazyColumn {
            // Names serve as item keys, so they must be unique within the list, since LazyColumn
            // rejects duplicate keys.
            items(sorted, key = { it.name }) { type ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(type.name, style = MaterialTheme.typography.bodyLarge)
                    // Channels are joined as "a, b, c", and a type with no channels shows an empty
                    // line.
                    Text(
                        type.channels.joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
