package dk.mo2.pixelmapper.stream

import java.io.IOException

/**
 * Парсер fragmented MP4 от PixelMapper сервера: init сегмент (moov) →
 * извлекает SPS/PPS из avcC; media сегменты (mdat) → конвертирует
 * AVCC samples (с length prefix) в Annex B (с start codes) для Android MediaCodec.
 *
 * Не парсит tfhd/trun — всё содержимое mdat отдаётся одним сэмплом.
 */
class FmpParser {
    /** Колбэк на каждый сэмпл в Annex B после init. */
    fun interface SampleHandler { fun onSample(annexB: ByteArray) }

    /** Колбэк на init сегмент: получили SPS/PPS. */
    fun interface InitHandler {
        @Throws(IOException::class)
        fun onInit(sps: ByteArray, pps: ByteArray, nalLen: Int)
    }

    /**
     * Kept across parse calls: mdat messages are split with the NAL length size from the last
     * parsed avcC, or 4 until one arrives.
     */
    private var nalUnitLength = 4  // default avcC length size

    @Throws(IOException::class)
    fun parse(data: ByteArray, onInit: InitHandler, onSample: SampleHandler) {
        var pos = 0
        while (pos + 8 <= data.size) {
            // toInt turns sizes of 2^31 and above negative. Those, and the size forms 0 and 1, are
            // below 8 and end the scan.
            val size = readU32BE(data, pos).toInt()
            // A box cut off by the message end stops the scan, and any later boxes in the same
            // message are dropped.
            if (size < 8 || pos + size > data.size) break
            val type = boxType(data, pos + 4)
            when (type) {
                "moov" -> {
                    // Ищем avcC внутри.
                    val avcC = findAvcC(data, pos + 8, pos + size)
                    if (avcC != null) {
                        val res = parseAvcC(data, avcC.first, avcC.second)
                        if (res != null) {
                            nalUnitLength = res.third
                            onInit.onInit(res.first, res.second, nalUnitLength)
                        }
                    }
                }
                "mdat" -> {
                    // The whole mdat body is treated as one sample, converted with the current
                    // length size.
                    val annexB = avccToAnnexB(data, pos + 8, pos + size, nalUnitLength)
                    if (annexB.isNotEmpty()) onSample.onSample(annexB)
                }
            }
            pos += size
        }
    }

    /** @return (sps, pps, nalUnitLength) или null */
    private fun parseAvcC(buf: ByteArray, start: Int, end: Int): Triple<ByteArray, ByteArray, Int>? {
        if (end - start < 7) return null
        // The length size is in the low 2 bits of byte 4, plus one. For example, 0xFF gives 4.
        val lengthSize = ((buf[start + 4].toInt() and 0x03) + 1)
        // Only the first SPS is kept, but every SPS must be skipped to reach the PPS count.
        val numSps = buf[start + 5].toInt() and 0x1F
        if (numSps < 1) return null
        var p = start + 6
        var sps: ByteArray? = null
        for (i in 0 until numSps) {
            if (p + 2 > end) return null
            val len = readU16BE(buf, p); p += 2
            if (p + len > end) return null
            if (i == 0) sps = buf.copyOfRange(p, p + len)
            p += len
        }
        // The PPS count byte must lie inside the box, or the whole avcC is rejected.
        if (p >= end) return null
        val numPps = buf[p].toInt() and 0xFF; p += 1
        if (numPps < 1) return null
        var pps: ByteArray? = null
        for (i in 0 until numPps) {
            if (p + 2 > end) return null
            val len = readU16BE(buf, p); p += 2
            if (p + len > end) return null
            if (i == 0) pps = buf.copyOfRange(p, p + len)
            p += len
        }
        if (sps == null || pps == null) return null
        return Triple(sps, pps, lengthSize)
    }

    /** Recursive-ish scan внутри moov для стребоксов до avc1 → avcC. */
    private fun findAvcC(buf: ByteArray, start: Int, end: Int): Pair<Int, Int>? {
        var p = start
        while (p + 8 <= end) {
            val size = readU32BE(buf, p).toInt()
            // One malformed child abandons the whole search, not just that box.
            if (size < 8 || p + size > end) return null
            val type = boxType(buf, p + 4)
            if (type == "avcC") return Pair(p + 8, p + size)
            // Recurse into container boxes
            val withinStart = when (type) {
                "trak", "mdia", "minf", "stbl" -> p + 8
                "stsd" -> p + 8 + 8  // version/flags + entry count
                "avc1" -> p + 8 + 78  // VisualSampleEntry fields before child boxes — we just hop past
                else -> -1
            }
            // -1 marks a leaf. The stsd offset skips version/flags and the entry count, and the
            // avc1 offset skips 78 bytes of sample entry fields.
            if (withinStart > 0) {
                val res = findAvcC(buf, withinStart, p + size)
                if (res != null) return res
            }
            p += size
        }
        return null
    }

    /** AVCC payload (mdat body, по NAL length prefixes) → Annex B (start codes). */
    private fun avccToAnnexB(buf: ByteArray, start: Int, end: Int, lenBytes: Int): ByteArray {
        val out = ArrayList<Byte>(end - start + 16)
        var p = start
        // Every NAL gets a 4-byte start code, whatever lenBytes is. With lenBytes 4, prefix 00 00
        // 00 0A and 10 bytes become 00 00 00 01 plus the same 10 bytes. With lenBytes 2, each NAL
        // grows by 2 bytes.
        while (p + lenBytes <= end) {
            var nalLen = 0
            for (k in 0 until lenBytes) {
                nalLen = (nalLen shl 8) or (buf[p + k].toInt() and 0xFF)
            }
            p += lenBytes
            // A zero length or an overrun stops conversion. NALs already copied are still
            // returned.
            if (nalLen <= 0 || p + nalLen > end) break
            // Start code 00 00 00 01
            out.add(0); out.add(0); out.add(0); out.add(1)
            for (k in 0 until nalLen) out.add(buf[p + k])
            p += nalLen
        }
        return out.toByteArray()
    }

    /**
     * Read as Long so a set top bit is not taken as a sign.
     */
    private fun readU32BE(b: ByteArray, i: Int): Long =
        ((b[i].toLong() and 0xFF) shl 24) or ((b[i + 1].toLong() and 0xFF) shl 16) or
            ((b[i + 2].toLong() and 0xFF) shl 8) or (b[i + 3].toLong() and 0xFF)

    private fun readU16BE(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    private fun boxType(b: ByteArray, i: Int): String =
        String(b, i, 4, Charsets.ISO_8859_1)
}
