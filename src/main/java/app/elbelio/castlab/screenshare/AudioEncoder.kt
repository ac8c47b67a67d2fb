/*
 * Captures the device's playback audio from a MediaProjection as 16-bit PCM, encodes it with an
 * AAC-LC MediaCodec, and hands each encoded frame, with an ADTS header in front, to the output
 * callback. init must run before start. start launches two threads: one reads the AudioRecord and
 * queues codec input, the other dequeues codec output and wraps it. Both loop while the volatile
 * running flag is set. stop clears the flag, joins both threads with a timeout, then releases the
 * recorder and codec. The capture thread also watches for long runs of all-zero PCM and reports
 * changes through the silence callback.
 */
package app.elbelio.castlab.screenshare

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.util.Log
import java.io.IOException

/**
 * Captures the audio of the projected source through [AudioPlaybackCaptureConfiguration] and
 * encodes it to AAC. Every AAC frame leaves with a 7-byte ADTS header in front.
 */
class AudioEncoder(
    private val projection: MediaProjection,
    private val sampleRate: Int = 44100,
    private val channelCount: Int = 2,
    private val bitRate: Int = 128000,
) {

    companion object {
        private const val TAG = "AudioEncoder"
        private const val DEQUEUE_TIMEOUT_US = 10_000L
        private const val AAC_LC_PROFILE = 2
        const val ADTS_HEADER_SIZE = 7
        /**
         * This is the position of 44100 in SAMPLE_RATES, used when the configured rate is not in
         * that list.
         */
        private const val DEFAULT_RATE_INDEX = 4 // 44.1kHz fallback
        private const val BYTES_PER_SAMPLE = 2 // PCM16
        private const val READ_SIZE = 4096 // interleaved bytes per AudioRecord read
        private const val MAX_INPUT_SIZE = 16 * 1024
        private const val SILENCE_THRESHOLD_MS = 5_000L

        /**
         * A rate's position in this list is the sampling-frequency index written into the ADTS
         * header, so the order must not change.
         */
        private val SAMPLE_RATES = listOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350,
        )
    }

    private var outputCallback: ((ByteArray) -> Unit)? = null

    private var silenceCallback: ((Boolean) -> Unit)? = null

    private var codec: MediaCodec? = null
    private var record: AudioRecord? = null
    /**
     * Set by init from SAMPLE_RATES and read on the drain thread for every header.
     */
    private var sampleRateIndex = 0

    @Volatile
    private var running = false

    private var captureThread: Thread? = null
    private var drainThread: Thread? = null

    /**
     * Only the capture thread reads or writes this counter and the reported flag.
     */
    private var silentBytes = 0L
    private var silenceReported = false

    fun setOutputCallback(callback: (ByteArray) -> Unit) {
        outputCallback = callback
    }

    /**
     * Fires with true when the captured PCM stops carrying any sound, and with false when it
     * carries some again.
     */
    fun setSilenceCallback(callback: (Boolean) -> Unit) {
        silenceCallback = callback
    }

    @Throws(IOException::class)
    fun init() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount)
            .apply {
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_LC_PROFILE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE)
            }
        val mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec = mediaCodec
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val channelMask = if (channelCount == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        // A positive minimum is doubled. If the query returns an error code, the fallback is one
        // second of audio, e.g. 44100 * 2 * 2 = 176400 bytes.
        val bufferSize = (if (minBuffer > 0) minBuffer else sampleRate * channelCount) * BYTES_PER_SAMPLE
        record = AudioRecord.Builder()
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setAudioPlaybackCaptureConfig(config)
            .build()

        // 48000 gives index 3. A rate missing from the list, such as 50000, falls back to 4, so
        // its headers will claim 44.1 kHz.
        sampleRateIndex = SAMPLE_RATES.indexOf(sampleRate).takeIf { it >= 0 } ?: DEFAULT_RATE_INDEX
        Log.i(TAG, "Audio encoder initialized: ${sampleRate}Hz ${channelCount}ch @ ${bitRate / 1000}kbps")
    }

    /**
     * Without a prior init, the codec!! call throws. The flag is set before the threads start so
     * that their loops do not exit at once.
     */
    fun start() {
        running = true
        codec!!.start()
        record!!.startRecording()
        captureThread = Thread { pumpPcm() }
        drainThread = Thread { drainAac() }
        captureThread!!.start()
        drainThread!!.start()
        Log.i(TAG, "Audio encoder started")
    }

    private fun pumpPcm() {
        val pcm = ByteArray(READ_SIZE)
        while (running) {
            try {
                val read = record!!.read(pcm, 0, pcm.size)
                // Zero and the negative error codes from read are skipped without touching the
                // codec.
                if (read <= 0) continue
                trackSilence(pcm, read)
                val codec = codec!!
                // If no input buffer frees up within 10 ms, this chunk of PCM is dropped and the
                // loop reads the next one.
                val inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                if (inputIndex >= 0) {
                    codec.getInputBuffer(inputIndex)?.let { inputBuffer ->
                        inputBuffer.clear()
                        inputBuffer.put(pcm, 0, read)
                        // Presentation time is the monotonic clock converted from nanoseconds to
                        // microseconds.
                        codec.queueInputBuffer(inputIndex, 0, read, System.nanoTime() / 1000, 0)
                    }
                }
            } catch (e: Exception) {
                // Errors raised after stop has cleared the flag are swallowed without a log.
                if (running) Log.w(TAG, "PCM capture error: ${e.message}")
            }
        }
    }

    /**
     * Counts how many bytes of all-zero PCM have arrived in a row and reports once the run
     * reaches [SILENCE_THRESHOLD_MS] worth of audio, or as soon as sound comes back.
     */
    private fun trackSilence(pcm: ByteArray, read: Int) {
        // Any single nonzero byte counts as sound, so even faint noise resets the run.
        val nonSilent = (0 until read).any { i -> pcm[i] != 0.toByte() }
        if (nonSilent) {
            silentBytes = 0
            if (silenceReported) {
                silenceReported = false
                Log.i(TAG, "Capture is no longer silent")
                silenceCallback?.invoke(false)
            }
            return
        }
        silentBytes += read
        if (!silenceReported && silentBytes >= silenceThresholdBytes()) {
            silenceReported = true
            Log.i(TAG, "Capture silent for ${SILENCE_THRESHOLD_MS}ms, the source may block capture")
            silenceCallback?.invoke(true)
        }
    }

    /**
     * With the defaults: 44100 * 2 * 2 * 5000 / 1000 = 882000 bytes. The math runs in Long to
     * avoid overflow.
     */
    private fun silenceThresholdBytes(): Long =
        sampleRate.toLong() * channelCount * BYTES_PER_SAMPLE * SILENCE_THRESHOLD_MS / 1000

    private fun drainAac() {
        val info = MediaCodec.BufferInfo()
        while (running) {
            try {
                val response = codec!!.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                // Negative responses, such as try-again or format-changed, are retried. They have
                // no buffer to release.
                if (response < 0) continue
                codec!!.getOutputBuffer(response)?.let { outputBuffer ->
                    // Codec-config frames carry the 2-byte AudioSpecificConfig. Dropping them is
                    // fine, every ADTS frame below repeats the same three fields through its header
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        // The ADTS frame length counts the 7 header bytes, e.g. a 371-byte payload
                        // gives 378.
                        val adts = ByteArray(ADTS_HEADER_SIZE + info.size)
                        writeAdtsHeader(adts, adts.size)
                        outputBuffer.position(info.offset)
                        outputBuffer.get(adts, ADTS_HEADER_SIZE, info.size)
                        outputCallback?.invoke(adts)
                    }
                }
                // The buffer goes back to the codec even when its contents were skipped, so the
                // codec does not run out of output buffers.
                codec!!.releaseOutputBuffer(response, false)
            } catch (e: Exception) {
                if (running) Log.w(TAG, "AAC drain error: ${e.message}")
            }
        }
    }

    private fun writeAdtsHeader(adts: ByteArray, frameLength: Int) {
        adts[0] = 0xFF.toByte()
        // 0xFFF sync word, MPEG-4 ID, layer 0, and protection_absent set, so no CRC follows.
        adts[1] = 0xF1.toByte()
        // The profile field is the object type minus one. The last bit is the top bit of the 3-bit
        // channel configuration. At 44100 Hz stereo: (1 shl 6) or (4 shl 2) or 0 = 0x50.
        adts[2] = (((AAC_LC_PROFILE - 1) shl 6) or (sampleRateIndex shl 2) or (channelCount shr 2)).toByte()
        // Low two channel bits plus the top two bits of the 13-bit length. For length 378: (2 shl
        // 6) or 0 = 0x80.
        adts[3] = (((channelCount and 3) shl 6) or (frameLength shr 11)).toByte()
        // Middle eight length bits: 378 shr 3 = 47 = 0x2F.
        adts[4] = ((frameLength shr 3) and 0xFF).toByte()
        // The last three length bits, followed by the start of an all-ones buffer fullness: ((378
        // and 7) shl 5) or 0x1F = 0x5F.
        adts[5] = (((frameLength and 7) shl 5) or 0x1F).toByte()
        // Ends the buffer fullness at 0x7FF and sets zero extra raw data blocks, meaning one AAC
        // frame per header.
        adts[6] = 0xFC.toByte()
    }

    /**
     * Threads are joined before release so that their loops stop calling into the recorder and
     * codec, but each wait is capped at two seconds. The null-tolerant calls let stop run even if
     * init or start never ran.
     */
    fun stop() {
        running = false
        try {
            captureThread?.join(2000)
            drainThread?.join(2000)
        } catch (_: Exception) {
        }
        try {
            record?.stop()
            record?.release()
        } catch (_: Exception) {
        }
        try {
            codec?.stop()
            codec?.release()
        } catch (_: Exception) {
        }
        // Clearing these means a later start needs a fresh init.
        record = null
        codec = null
        Log.i(TAG, "Audio encoder stopped")
    }
}
