package dk.mo2.pixelmapper

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Dark scheme: the canvas draws white outlines and the screens use coloured buttons.
 */
@Composable
fun PixelMapperTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
