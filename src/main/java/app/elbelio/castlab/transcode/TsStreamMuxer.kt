package app.elbelio.castlab.transcode

import android.media.MediaCodec
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.MuxerException
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * A media3 [Muxer] that writes **MPEG-TS** to [sink] instead of a file.
 *
 * - **Video** ↔ H.264; the codec-config NALs are re-framed with Annex-B start codes and prepended on
 *   keyframes, and every access unit is preceded by an access unit delimiter.
 * - **Audio** ↔ AAC raw frames, each wrapped in an **ADTS** header.
 * - Both are packetised into 188-byte TS packets under a single PAT/PMT, with PCR carried on the video
 *   PID (or on the audio PID when there is no video).
 */
class TsStreamMuxer(private val sink: (ByteArray) -> Unit) : Muxer {

    companion object {
        const val VIDEO_TRACK = 0
        const val AUDIO_TRACK = 1
        private const val PAT_PID = 0x0000
        private const val PMT_PID = 0x1000
        private const val VIDEO_PID = 0x0100
        private const val AUDIO_PID = 0x0101
        private const val VIDEO_STREAM_ID = 0xE0
        private const val AUDIO_STREAM_ID = 0xC0
        private const val TS_PACKET_SIZE = 188
        private const val SYNC_BYTE = 0x47.toByte()

        /** How far every PES timestamp is placed ahead of the PCR. */
        private const val PTS_LEAD = 63_000L // 0.7 s, in 90 kHz ticks

        private val START_CODE = byteArrayOf(0, 0, 0, 1)
        private val ACCESS_UNIT_DELIMITER = byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte())
    }

    private var videoConfig = ByteArray(0)                 // Annex-B codec-config NALs
    private var hasVideo = false
    private var hasAudio = false
    private var tablesWritten = false
    private var aacProfile = 2
    private var aacFreqIndex = 4
    private var aacChannels = 2

    private val continuity = HashMap<Int, Int>()           // per-PID 4-bit continuity counter

    override fun addTrack(format: Format): Int {
        val mime = format.sampleMimeType
        return when {
            MimeTypes.isVideo(mime) -> {
                hasVideo = true
                // Keep the codec-config NALs, re-framed with start codes.
                videoConfig = ByteArrayOutputStream().also { out ->
                    format.initializationData.forEach { out.write(withStartCode(it)) }
                }.toByteArray()
                VIDEO_TRACK
            }
            MimeTypes.isAudio(mime) -> {
                hasAudio = true
                // AAC AudioSpecificConfig (2 bytes): audioObjectType(5) freqIndex(4) channels(4)...
                format.initializationData.firstOrNull()?.let { asc ->
                    if (asc.size >= 2) {
                        aacProfile = (asc[0].toInt() and 0xFF shr 3)
                        aacFreqIndex = ((asc[0].toInt() and 0x07) shl 1) or ((asc[1].toInt() and 0xFF) shr 7)
                        aacChannels = (asc[1].toInt() shr 3) and 0x0F
                    }
                }
                AUDIO_TRACK
            }
            else -> throw MuxerException("Unsupported track $mime", IllegalArgumentException())
        }
    }

    override fun writeSampleData(trackId: Int, byteBuffer: ByteBuffer, bufferInfo: BufferInfo) {
        val data = ByteArray(byteBuffer.remaining()).apply { byteBuffer.get(this) }
        val pcr90 = bufferInfo.presentationTimeUs.coerceAtLeast(0) * 90 / 1000
        val pts90 = pcr90 + PTS_LEAD
        val out = ByteArrayOutputStream()
        val key = trackId == VIDEO_TRACK && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
        // Tables open the stream (audio-only too) and are re-emitted before each keyframe.
        if (key || !tablesWritten) { out.write(buildPat()); out.write(buildPmt()); tablesWritten = true }
        if (trackId == VIDEO_TRACK) {
            out.write(packetize(VIDEO_PID, buildPes(VIDEO_STREAM_ID,
                ACCESS_UNIT_DELIMITER + (if (key) videoConfig + data else data), pts90, false),
                pcr = pcr90, randomAccess = key))
        } else {
            out.write(packetize(AUDIO_PID, buildPes(AUDIO_STREAM_ID, adtsHeader(data.size) + data, pts90, true),
                pcr = if (hasVideo) null else pcr90, randomAccess = false))
        }
        try { sink(out.toByteArray()) } catch (t: Exception) { throw MuxerException("Stream closed", t) }
    }

    override fun addMetadataEntry(metadataEntry: Metadata.Entry) {}
    override fun close() {}

    // ── H.264 Annex-B conversion ──────────────────────────────────────────────

    /** Ensure a NAL unit carries an Annex-B start code (4 bytes). */
    private fun withStartCode(nal: ByteArray): ByteArray {
        if (nal.size > 4 && nal[0] == 0.toByte() && nal[1] == 0.toByte() &&
            (nal[2] == 1.toByte() || (nal[2] == 0.toByte() && nal[3] == 1.toByte()))
        ) return nal
        return START_CODE + nal
    }

    // ── AAC ADTS header ───────────────────────────────────────────────────────

    private fun adtsHeader(aacLength: Int): ByteArray {
        val length = aacLength + 7
        val profile = aacProfile   // AudioObjectType, already 1-based (2 = AAC-LC)
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),         // MPEG-4, layer 0, protection absent
            (((profile - 1) shl 6) or (aacFreqIndex shl 2) or (aacChannels shr 2)).toByte(),
            (((aacChannels and 0x3) shl 6) or (length shr 11)).toByte(),
            ((length shr 3) and 0xFF).toByte(),
            (((length and 0x7) shl 5) or 0x1F).toByte(),
            0xFC.toByte()
        )
    }

    // ── PES ───────────────────────────────────────────────────────────────────

    private fun buildPes(streamId: Int, payload: ByteArray, pts: Long, sized: Boolean): ByteArray {
        // PES_packet_length = 8-byte optional header (flags + PTS) + payload; zero (unbounded) when the
        // stream is not sized or the packet is too long for the 16-bit field.
        val pesLen = if (sized && payload.size + 8 <= 0xFFFF) payload.size + 8 else 0
        return byteArrayOf(0, 0, 1, streamId.toByte(), (pesLen shr 8).toByte(), pesLen.toByte(),
            0x80.toByte(), 0x80.toByte(), 5) + pts(pts) + payload
    }

    /** Encode a 90 kHz timestamp as the 5-byte PES PTS field (marker 0x2). */
    private fun pts(t: Long): ByteArray = byteArrayOf(
        (0x21 or (((t ushr 29) and 0x0E).toInt())).toByte(),
        ((t ushr 22) and 0xFF).toInt().toByte(),
        (0x01 or (((t ushr 14) and 0xFE).toInt())).toByte(),
        ((t ushr 7) and 0xFF).toInt().toByte(),
        (0x01 or (((t shl 1) and 0xFE).toInt())).toByte()
    )

    // ── TS packetisation ──────────────────────────────────────────────────────

    /**
     * Split a PES into 188-byte TS packets on [pid]. The first packet sets payload_unit_start and may
     * carry PCR and the random access indicator; a short last packet is filled up with adaptation-field
     * stuffing.
     */
    private fun packetize(pid: Int, pes: ByteArray, pcr: Long?, randomAccess: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        var offset = 0
        var first = true
        while (offset < pes.size) {
            val packet = ByteArray(TS_PACKET_SIZE) { 0xFF.toByte() }
            val remaining = pes.size - offset
            // Adaptation field: stuffing only, except the first packet which also carries PCR/RAI.
            var adaptationLength = 0
            if (first && pcr != null) adaptationLength = 8
            else if (first && randomAccess) adaptationLength = 2
            if (remaining < (184 - adaptationLength)) adaptationLength = 184 - remaining

            var p = 0
            packet[p++] = SYNC_BYTE
            packet[p++] = ((if (first) 0x40 else 0) or ((pid shr 8) and 0x1F)).toByte()
            packet[p++] = pid.toByte()
            packet[p++] = ((if (adaptationLength > 0) 0x30 else 0x10) or nextContinuity(pid)).toByte()

            if (adaptationLength > 0) {
                packet[p++] = (adaptationLength - 1).toByte()
                if (adaptationLength > 1) {
                    var flags = 0
                    if (first && randomAccess) flags = flags or 0x40     // random_access_indicator
                    if (first && pcr != null && adaptationLength >= 8) {
                        flags = flags or 0x10                            // PCR_flag
                    }
                    packet[p++] = flags.toByte()
                    if ((flags and 0x10) != 0) writePcr(packet, p, pcr!!)
                }
            }
            val payloadSize = 184 - adaptationLength
            pes.copyInto(packet, 4 + adaptationLength, offset, offset + payloadSize)
            offset += payloadSize
            out.write(packet)
            first = false
        }
        return out.toByteArray()
    }

    /** PCR = base (33-bit, 90 kHz) * 300 + ext (0); occupies 6 bytes. */
    private fun writePcr(packet: ByteArray, at: Int, base: Long) {
        packet[at] = (base ushr 25).toByte()
        packet[at + 1] = (base ushr 17).toByte()
        packet[at + 2] = (base ushr 9).toByte()
        packet[at + 3] = (base ushr 1).toByte()
        packet[at + 4] = (((base and 1L) shl 7) or 0x7E).toByte()   // PCR LSB marker bits
        packet[at + 5] = 0
    }

    private fun nextContinuity(pid: Int): Int {
        val next = (continuity[pid] ?: 0) and 0x0F
        continuity[pid] = (next + 1) and 0xF
        return next
    }

    // ── PSI (PAT / PMT) ───────────────────────────────────────────────────────

    private fun buildPat(): ByteArray {
        // PAT section without CRC; section_length counts the bytes after it, CRC included.
        val section = byteArrayOf(
            0x00, 0xB0.toByte(),                                   // table_id, section_syntax, reserved
            0x0D,                                                  // section_length (13)
            0x00, 0x01,                                            // transport_stream_id
            0xC1.toByte(), 0x00, 0x00,                             // version, current_next, sec#, last#
            0x00, 0x01,                                            // program 1
            (0xE0 or ((PMT_PID shr 8) and 0x1F)).toByte(), PMT_PID.toByte()
        )
        return psiPacket(PAT_PID, section)
    }

    private fun buildPmt(): ByteArray {
        val streams = ByteArrayOutputStream().apply {
            if (hasVideo) write(streamEntry(0x1B, VIDEO_PID))      // H.264
            if (hasAudio) write(streamEntry(0x0F, AUDIO_PID))      // AAC (ADTS)
        }.toByteArray()
        val sectionLength = 9 + streams.size + 4                   // fixed fields (9) + streams + CRC
        val section = byteArrayOf(
            0x02, (0xB0 or ((sectionLength shr 8) and 0x0F)).toByte(), sectionLength.toByte(),
            0x00, 0x01,                                            // program number
            0xC1.toByte(), 0x00, 0x00,
            (0xE0 or ((if (hasVideo) VIDEO_PID else AUDIO_PID) shr 8 and 0x1F)).toByte(),  // PCR PID
            (if (hasVideo) VIDEO_PID else AUDIO_PID).toByte(),
            (0xF0).toByte(), 0x00                                  // program_info_length = 0
        ) + streams
        return psiPacket(PMT_PID, section)
    }

    private fun streamEntry(type: Int, pid: Int): ByteArray = byteArrayOf(
        type.toByte(), (0xE0 or ((pid shr 8) and 0x1F)).toByte(), pid.toByte(), (0xF0).toByte(), 0x00
    )

    /** Wrap a PSI [section] into one TS packet on [pid] (pointer_field = 0). */
    private fun psiPacket(pid: Int, section: ByteArray): ByteArray {
        val packet = ByteArray(TS_PACKET_SIZE) { 0xFF.toByte() }
        var p = 0
        packet[p++] = SYNC_BYTE
        packet[p++] = (0x40 or ((pid shr 8) and 0x1F)).toByte()    // PUSI set
        packet[p++] = pid.toByte()
        packet[p++] = (0x10 or nextContinuity(pid)).toByte()
        packet[p++] = 0                                            // pointer_field
        section.copyInto(packet, p)
        val crc = crc32Mpeg(section)
        val after = p + section.size
        packet[after] = (crc shr 24).toByte()
        packet[after + 1] = (crc shr 16).toByte()
        packet[after + 2] = (crc shr 8).toByte()
        packet[after + 3] = crc.toByte()
        return packet
    }

    private fun crc32Mpeg(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc and -0x80000000 != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}
