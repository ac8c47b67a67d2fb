/*
 * Checks the transcode server end to end on an audio-only source. A WAV tone is written to the
 * cache, and "prepare" on "ExpoTranscode" returns a local port and path. A GET on that path must
 * stream MPEG-TS whose first packets are PAT, PMT and audio. Any other path gives 404, and "stop"
 * closes the port. The GET runs on a worker thread while the test thread advances Robolectric's
 * main looper, which the transcoding work waits on.
 */
package app.elbelio.castlab.transcode

import android.media.MediaFormat
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TranscodeServerTest {

    @Test
    fun preparedPathStreamsTheSourceAsMpegTs() {
        // Robolectric's codecs pass bytes through: an "AAC" encoder is all the audio path needs.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mp4a-latm") })
                        .build()
                ).build()
        )
        // The registered encoder copies its input to its output unchanged.
        ShadowMediaCodec.addEncoder("test.aac.encoder",
            ShadowMediaCodec.CodecConfig(16384, 16384) { input, output -> output.put(input) })
        val wav = writeWav(File(RuntimeEnvironment.getApplication().cacheDir, "tone.wav"))

        val host = AppContext.current!!
        // The result map carries the server's port and the path to request.
        val result = host.call("ExpoTranscode", "prepare", Uri.fromFile(wav).toString(), 360.0, 0.0) as Map<*, *>
        val port = result["port"] as Int
        val path = result["path"] as String

        // ExoPlayer inside Transformer schedules its work on Robolectric's simulated clock, so the
        // GET runs on another thread while this one moves the clock on.
        val get = Executors.newSingleThreadExecutor().submit(Callable {
            (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).run {
                readTimeout = 30_000
                assertEquals("video/mp2t", contentType)
                inputStream.readBytes()
            }
        })
        // Advances the main looper 10 ms at a time until the GET finishes, sleeping so the worker
        // can progress.
        while (!get.isDone) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        val ts = get.get()
        // MPEG-TS packets are 188 bytes and each begins with the sync byte 0x47, so the body must
        // be whole packets.
        assertTrue(ts.isNotEmpty() && ts.size % 188 == 0)
        assertTrue((ts.indices step 188).all { ts[it] == 0x47.toByte() })
        // The packet ID is 13 bits: the low 5 bits of byte 1 and all of byte 2.
        fun pid(packet: Int) = ((ts[packet * 188 + 1].toInt() and 0x1F) shl 8) or (ts[packet * 188 + 2].toInt() and 0xFF)
        // The source has no video, so the third packet already carries audio.
        assertEquals(listOf(0x0000, 0x1000, 0x0101), listOf(pid(0), pid(1), pid(2)))   // PAT, PMT, audio

        val other = URL("http://127.0.0.1:$port/other.ts").openConnection() as HttpURLConnection
        assertEquals(404, other.responseCode)

        host.call("ExpoTranscode", "stop")
        // After stop nothing listens on the port, so a connect is refused.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException)
    }

    /** Half a second of a 440 Hz tone, 16-bit mono PCM at 44.1 kHz. */
    private fun writeWav(file: File): File {
        // 22050 samples at 44.1 kHz is half a second.
        val samples = 22050
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte RIFF header. The RIFF size is 36 plus the data size, and the 16-byte fmt chunk
        // gives format 1 (PCM), 1 channel, 44100 Hz, 88200 bytes per second (44100 × 2) and 2-byte
        // blocks of 16 bits. The data chunk is 44100 bytes.
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(44100).putInt(88200).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // Sample n is sin(2π·440·n/44100) scaled to ±8000 and stored little-endian.
        repeat(samples) { wav.putShort((Math.sin(it * 2 * Math.PI * 440 / 44100) * 8000).toInt().toShort()) }
        file.writeBytes(wav.array())
        return file
    }
}
