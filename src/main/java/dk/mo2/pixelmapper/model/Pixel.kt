package dk.mo2.pixelmapper.model

import kotlinx.serialization.Serializable

/**
 * One mapped pixel: a rectangle on the canvas. The server gives a new pixel its id.
 */
@Serializable
data class Pixel(
    val id: String = "",
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
)
