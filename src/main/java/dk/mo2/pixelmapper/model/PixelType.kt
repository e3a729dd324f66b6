package dk.mo2.pixelmapper.model

import kotlinx.serialization.Serializable

/**
 * Pixel type configuration.
 */
@Serializable
data class PixelType(
    val name: String,
    val channels: List<String>,
    val gamma: Map<String, Double> = emptyMap(),  // Per-channel gamma correction
    val scaling: Map<String, Int> = emptyMap()  // Per-channel max value
)
