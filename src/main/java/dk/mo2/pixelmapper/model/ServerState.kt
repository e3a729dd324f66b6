/*
 * Serializable status snapshot whose snake_case JSON keys map to camelCase properties, and absent
 * keys decode to the defaults.
 */
package dk.mo2.pixelmapper.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerState(
    val running: Boolean = false,
    val fps: Int = 30,
    @SerialName("test_anim_type")  val testAnimType: String? = null,
    @SerialName("pixel_count")     val pixelCount: Int = 0,
    @SerialName("video_file")      val videoFile: String? = null,
    @SerialName("video_w")         val videoW: Int = 0,
    @SerialName("video_h")         val videoH: Int = 0
) {
    companion object {
        /**
         * All-default instance: not running, 30 fps, zero counts and sizes, and null strings.
         */
        val unknown = ServerState()
    }
}
