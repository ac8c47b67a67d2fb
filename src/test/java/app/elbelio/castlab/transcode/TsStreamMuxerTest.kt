package app.elbelio.castlab.transcode

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class TsStreamMuxerTest {

    @Test
    fun keyframeAndAudioFrameBecomeTsPackets() {
        val out = ByteArrayOutputStream()
        val muxer = TsStreamMuxer { out.write(it) }
        val video = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
            .setInitializationData(listOf(byteArrayOf(0x67, 1, 2, 3), byteArrayOf(0x68, 4))).build())
        // AAC-LC, 44.1 kHz (index 4), stereo
        val audio = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC)
            .setInitializationData(listOf(byteArrayOf(0x12, 0x10))).build())
        muxer.writeSampleData(video, ByteBuffer.wrap(ByteArray(400) { 0x65 }), BufferInfo(1_000_000, 400, C.BUFFER_FLAG_KEY_FRAME))
        muxer.writeSampleData(audio, ByteBuffer.wrap(ByteArray(10)), BufferInfo(1_000_000, 10, 0))
        val ts = out.toByteArray()
        val packets = (ts.indices step 188).map { ts.copyOfRange(it, it + 188) }
        fun u(p: ByteArray, i: Int) = p[i].toInt() and 0xFF
        fun pid(p: ByteArray) = ((u(p, 1) and 0x1F) shl 8) or u(p, 2)

        assertEquals(0, ts.size % 188)
        assertEquals(listOf(0, 0x1000, 0x100, 0x100, 0x100, 0x101), packets.map { pid(it) })
        packets.forEach { assertEquals(0x47, u(it, 0)) }
        // PAT and PMT: pointer 0, then a section whose MPEG CRC-32 (CRC included) comes to zero
        for (p in packets.take(2)) assertEquals(0, crc(p.copyOfRange(5, 5 + 3 + (((u(p, 6) and 0x0F) shl 8) or u(p, 7)))))
        // PMT lists H.264 on 0x100 and AAC on 0x101, PCR on the video PID
        assertEquals(listOf(0x1B, 0x0F), listOf(u(packets[1], 17), u(packets[1], 22)))
        assertEquals(0x100, ((u(packets[1], 13) and 0x1F) shl 8) or u(packets[1], 14))

        val (v1, v2, v3) = packets.subList(2, 5)
        // First video packet: payload start, adaptation field with random access + PCR of 1 s
        assertEquals(listOf(0x41, 0x30, 7, 0x50), listOf(u(v1, 1), u(v1, 3) and 0xF0, u(v1, 4), u(v1, 5)))
        assertEquals(90_000L, (0 until 4).fold(0L) { a, i -> (a shl 8) or u(v1, 6 + i).toLong() } shl 1 or (u(v1, 10) shr 7).toLong())
        // PES with PTS = 1 s + 0.7 s lead, then AUD, SPS and PPS re-framed with start codes, then the frame
        assertArrayEquals(byteArrayOf(0, 0, 1, 0xE0.toByte()), v1.copyOfRange(12, 16))
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 9, 0xF0.toByte(), 0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4, 0x65),
            v1.copyOfRange(26, 47))
        // Continuations: no payload start, counter steps on, the short last one stuffed out
        assertEquals(listOf(0x01, 0x01), listOf(u(v2, 1), u(v3, 1)))
        assertEquals(listOf(0, 1, 2), listOf(v1, v2, v3).map { u(it, 3) and 0x0F })
        assertEquals(0x10, u(v2, 3) and 0xF0)
        assertEquals(listOf(0x30, 183 - (434 - 176 - 184)), listOf(u(v3, 3) and 0xF0, u(v3, 4)))

        // Audio: sized PES, no PCR while there is video, ADTS header for 17 bytes of AAC-LC 44.1 kHz stereo
        val a = packets[5]
        val adts = a.copyOfRange(188 - 17, 188 - 10)
        assertArrayEquals(byteArrayOf(0, 0, 1, 0xC0.toByte(), 0, 25), a.copyOfRange(188 - 31, 188 - 25))
        assertEquals(0, u(a, 5))
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x80.toByte(), 0x02, 0x3F, 0xFC.toByte()), adts)
    }

    @Test
    fun audioOnlyStreamOpensWithTables() {
        val out = ByteArrayOutputStream()
        val muxer = TsStreamMuxer { out.write(it) }
        val audio = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC)
            .setInitializationData(listOf(byteArrayOf(0x12, 0x10))).build())
        muxer.writeSampleData(audio, ByteBuffer.wrap(ByteArray(10)), BufferInfo(0, 10, 0))
        val ts = out.toByteArray()
        assertEquals(listOf(0, 0x1000, 0x101),
            (ts.indices step 188).map { ((ts[it + 1].toInt() and 0x1F) shl 8) or (ts[it + 2].toInt() and 0xFF) })
    }

    private fun crc(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}
