/*
 * Tests FmpParser on hand-built fragmented-MP4 messages written as hex. The box helper writes a
 * size-prefixed box, moov nests an avcC box under the stsd sample-entry path, and parse feeds each
 * message to the parser. The init and sample callbacks are collected as hex strings for
 * comparison.
 */
package dk.mo2.pixelmapper.stream

import dk.mo2.pixelmapper.stub.PixelServerStub.Companion.hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FmpParserTest {
    /**
     * Size is 8 header bytes plus the body's byte count, as eight hex digits, followed by the four
     * type characters as hex bytes.
     */
    private fun box(type: String, body: String): String =
        "%08x".format(8 + hex(body).size) + type.toByteArray().joinToString("") { "%02x".format(it) } + body

    private fun moov(avcC: String) = box("moov", box("trak", box("mdia", box("minf", box("stbl",
        box("stsd", "00000000 00000001" + box("avc1", "00".repeat(78) + avcC)))))))

    private fun parse(parser: FmpParser, vararg hexData: String): Pair<MutableList<String>, MutableList<String>> {
        val inits = mutableListOf<String>()
        val samples = mutableListOf<String>()
        for (d in hexData) parser.parse(hex(d), { sps, pps, len -> inits += "${sps.hex()}/${pps.hex()}/$len" },
            { samples += it.hex() })
        return inits to samples
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    @Test fun avcCWithTwoByteLengthsGivesAnnexBSamples() {
        // The low two bits of fd give NAL lengths of 2 bytes, reported as the third init value;
        // one SPS and one PPS follow. The mdat's 2-byte-length NALs must come out as Annex B
        // samples behind four-byte start codes.
        val avcC = box("avcC", "01 42 c0 1e fd e1 0003 6742c0 01 0002 68ce")
        val (inits, samples) = parse(FmpParser(), moov(avcC), box("mdat", "0002 6588 0001 41"))
        assertEquals(listOf("6742c0/68ce/2"), inits)
        assertEquals(listOf("000000016588" + "0000000141"), samples)
    }

    @Test fun cutOffBoxesAndBadNalLengthsStopTheScan() {
        val parser = FmpParser()
        // second mdat claims more bytes than the message has
        val cut = box("mdat", "00000001 65") + "00000020 6d646174 00000001"
        // zero length, then an overrunning length: the NALs before each are still given
        val (_, samples) = parse(parser, cut, box("mdat", "00000001 65 00000000 00000001 41"),
            box("mdat", "00000001 65 00000009 41"))
        // Each of the three messages yields only the NAL before its break, and the parser still
        // handles the messages after a bad one.
        assertEquals(listOf("0000000165", "0000000165", "0000000165"), samples)
    }

    @Test fun moovWithoutAvcCGivesNoInit() {
        val (inits, samples) = parse(FmpParser(), box("moov", box("trak", box("free", "00"))), box("mdat", "00000001 65"))
        assertEquals(emptyList<String>(), inits)
        assertArrayEquals(arrayOf("0000000165"), samples.toTypedArray())
    }
}
