/*
 * Runs the screen and audio share paths against faked system services. A shadowed capture policy
 * and a faked AudioManager service let playback capture register. ShadowAudioRecord supplies a
 * ramp or zeros, and a passthrough "AAC" encoder turns each PCM block into an ADTS frame. The
 * tests grant projection through activity results, start ScreenCaptureService by hand from the
 * intents the module records, and read the ADTS stream over local HTTP. They also cover the
 * quick-settings tile, the settling of quality changes, the ADTS header layout and silence
 * detection.
 */
package app.elbelio.castlab.screenshare

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiopolicy.AudioMix
import android.media.audiopolicy.AudioPolicy
import android.media.IAudioService
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.service.quicksettings.IQSService
import android.service.quicksettings.TileService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PendingPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import java.io.DataInputStream
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenShareTest.ShadowCapturePolicy::class])
class ScreenShareTest {

    /**
     * The system's side of a registered capture policy: its recording sink. Robolectric's minimum buffer
     * for 44.1 kHz stereo is not a whole number of frames, so the sink is given one that is.
     */
    @Implements(AudioPolicy::class, isInAndroidSdk = false)
    class ShadowCapturePolicy {
        /**
         * The sink's input channel mask is derived from the mix's output mask. The 8192-byte
         * buffer is a whole number of 4-byte 16-bit stereo frames.
         */
        @Implementation
        protected fun createAudioRecordSink(mix: AudioMix): AudioRecord = AudioRecord.Builder()
            .setAudioFormat(AudioFormat.Builder(mix.format)
                .setChannelMask(AudioFormat.inChannelMaskFromOutChannelMask(mix.format.channelMask)).build())
            .setBufferSizeInBytes(8192)
            .build()
    }

    /**
     * Written by the test thread and read on the capture thread, hence volatile.
     */
    @Volatile private var silent = false
    /**
     * Counts every byte handed to the recorder, so a silence report can be placed against the
     * captured total.
     */
    @Volatile private var capturedBytes = 0L

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The "encoder" hands its PCM input straight out as the frame payload.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            output.put(input)
        })
        // A ramp while sounding, zeros while silent.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // While sounding, byte i of each read is i % 100 + 1, which is never zero. The
                // frame check below relies on this ramp restarting at each read.
                for (i in 0 until size) data[offset + i] = if (silent) 0 else (i % 100 + 1).toByte()
                capturedBytes += size
                return size
            }
        })
        // The system side of playback capture: the audio service accepts the capture policy.
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", IAudioService.Stub.asInterface(
            fakeBinder(IAudioService::class.java) { name, _ -> if (name == "registerAudioPolicy") "capture" else null }))
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
        // Clears the static service, so the fake does not outlive this test.
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", null)
    }

    @Test
    fun audioShareServesAdtsStreamAndTileStartsAShare() {
        val app = RuntimeEnvironment.getApplication()
        val host = AppContext.current!!
        val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
        val silence = CountDownLatch(1)
        host.eventListener = { _, event, body ->
            events += event to body
            if (event == "onAudioSilence") silence.countDown()
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.currentActivity = activity
        // Binding port 0 picks a free port, which is then released for the share server to take.
        val port = ServerSocket(0).use { it.localPort }

        // With no share running, a quality change is rejected with ERR_NOT_SHARING.
        assertEquals("ERR_NOT_SHARING", (host.call("ExpoScreenShare", "setScreenShareQuality", 720.0) as PendingPromise).errorCode)

        host.call("ExpoScreenShare", "requestAudioShare", port.toDouble())
        // A cancelled projection dialog yields an onScreenShareError event with "Permission
        // denied".
        host.onActivityResult(activity, 10011, Activity.RESULT_CANCELED, null)
        assertEquals("onScreenShareError" to mapOf("error" to "Permission denied"), events.last())

        host.call("ExpoScreenShare", "requestAudioShare", port.toDouble())
        // The second request opens the consent dialog with the request code that onActivityResult
        // is given next.
        assertTrue(shadowOf(activity).nextStartedActivityForResult.requestCode == 10011)
        host.onActivityResult(activity, 10011, Activity.RESULT_OK, projectionGrant())
        val start = shadowOf(app).nextStartedService
        assertEquals("app.elbelio.castlab.screenshare.START_AUDIO", start.action)
        // Robolectric does not run started services, so the recorded START_AUDIO intent is
        // delivered by hand.
        val service = Robolectric.buildService(ScreenCaptureService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("onScreenShareStarted" to mapOf("port" to port, "audioOnly" to true), events.last())

        // Two ADTS frames, each carrying a captured block of the ramp.
        val stream = URL("http://127.0.0.1:$port/").openConnection().apply { readTimeout = 10_000 }.getInputStream()
        val input = DataInputStream(stream)
        // Each frame's header must begin with the ADTS sync 0xFFF1. The 13-bit frame length
        // combines the low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5. It
        // includes the 7-byte header, so the payload is length - 7.
        repeat(2) {
            val header = ByteArray(7).also { input.readFully(it) }
            assertEquals(0xFFF1, ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF))
            val length = ((header[3].toInt() and 3) shl 11) or ((header[4].toInt() and 0xFF) shl 3) or
                ((header[5].toInt() and 0xFF) shr 5)
            val payload = ByteArray(length - 7).also { input.readFully(it) }
            assertTrue(payload.isNotEmpty() && payload.withIndex().all { (i, b) -> b == (i % 100 + 1).toByte() })
        }

        // Zeros from here on; the silence event must arrive within 10 s.
        silent = true
        assertTrue(silence.await(10, TimeUnit.SECONDS))

        host.call("ExpoScreenShare", "stopScreenShare")
        // stopScreenShare only records a service intent, which is handed to the running service
        // here.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals("onScreenShareStopped" to mapOf("audioOnly" to true), events.last())
        // Reading to the end must not time out, so stopping closes the stream; any other exception
        // is accepted.
        val end = runCatching { while (stream.read(ByteArray(4096)) >= 0) Unit }.exceptionOrNull()
        assertTrue(end !is SocketTimeoutException)
        // After the stop nothing listens on the port, so a connect is refused.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException)

        // The tile opens the app with the share request, seen once by polling and once as a new intent.
        var opened: PendingIntent? = null
        // The faked tile service records the PendingIntent that onClick asks it to start, which is
        // the second argument.
        val qs = fakeBinder(IQSService::class.java) { name, args ->
            if (name == "startActivity") opened = args!![1] as PendingIntent
            null
        }
        // TileService takes its host binder and token from these extras when bound.
        val bind = Intent().putExtras(Bundle().apply {
            putBinder(TileService.EXTRA_SERVICE, qs)
            putBinder(TileService.EXTRA_TOKEN, Binder())
        })
        Robolectric.buildService(ScreenShareTileService::class.java, bind).create().bind().get().onClick()
        val tileIntent = shadowOf(opened!!).savedIntent
        // Setting the activity's intent to the tile's intent stands for a launch from the tile.
        activity.intent = Intent(tileIntent)
        assertEquals(true, host.call("ExpoScreenShare", "consumeTileRequest"))
        // The tile request is reported once, then cleared.
        assertEquals(false, host.call("ExpoScreenShare", "consumeTileRequest"))
        // When the tile's intent arrives as a new intent, an onTileRequest event with an empty
        // body is sent instead.
        host.onNewIntent(Intent(tileIntent))
        assertEquals("onTileRequest" to emptyMap<String, Any>(), events.last())
    }

    @Test
    fun qualityChangesSentTogetherAreEachSettled() {
        val app = RuntimeEnvironment.getApplication()
        val host = AppContext.current!!
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.currentActivity = activity
        // Starts a video share, with the port and quality given as doubles.
        host.call("ExpoScreenShare", "requestScreenShare", 9126.0, 720.0)
        host.onActivityResult(activity, 10011, Activity.RESULT_OK, projectionGrant())
        assertEquals("app.elbelio.castlab.screenshare.START", shadowOf(app).nextStartedService.action)
        // The service reports the video share as started; its display is not there, so each change fails.
        ScreenCaptureService.onCaptureStarted!!.invoke()
        // Both changes are pending before the service sees either, so each must be settled on its
        // own.
        val first = host.call("ExpoScreenShare", "setScreenShareQuality", 480.0) as PendingPromise
        val second = host.call("ExpoScreenShare", "setScreenShareQuality", 1080.0) as PendingPromise
        val service = Robolectric.buildService(ScreenCaptureService::class.java).create().get()
        // Each queued intent is delivered in order. The service has no display, so both promises
        // are rejected with ERR_QUALITY and neither is left waiting.
        repeat(2) { service.onStartCommand(shadowOf(app).nextStartedService, 0, it) }
        assertEquals(listOf("ERR_QUALITY", "ERR_QUALITY"), listOf(first.errorCode, second.errorCode))
    }

    @Test
    fun adtsHeaderDescribesEachFrame() {
        val frames = CopyOnWriteArrayList<ByteArray>()
        // 48 kHz mono, so the header carries sample-rate index 3 and channel configuration 1.
        val encoder = AudioEncoder(projection(), sampleRate = 48000, channelCount = 1)
        encoder.setOutputCallback { frames += it }
        encoder.init()
        encoder.start()
        // Busy-waits for the encoder thread's first frame.
        while (frames.isEmpty()) Thread.sleep(10)
        encoder.stop()
        val frame = frames.first()
        // 4096 bytes of payload: the 13-bit length spans bytes 3 to 5.
        val length = 4096 + 7
        // For length 4103: byte 3 is (1 shl 6) or (4103 shr 11 = 2), byte 4 is (4103 shr 3) and
        // 0xFF = 0, and byte 5 is (7 shl 5) or 0x1F = 0xFF.
        assertEquals(
            listOf(0xFF, 0xF1, (1 shl 6) or (3 shl 2), (1 shl 6) or (length shr 11), (length shr 3) and 0xFF,
                ((length and 7) shl 5) or 0x1F, 0xFC),
            frame.take(7).map { it.toInt() and 0xFF })
        // A frame is its 7-byte header plus the 4096-byte passthrough payload.
        assertEquals(length, frame.size)
    }

    @Test
    fun silenceIsReportedAfterFiveSecondsOfZerosAndClearedBySound() {
        val reports = CopyOnWriteArrayList<Pair<Boolean, Long>>()
        silent = true
        val encoder = AudioEncoder(projection())
        // Each report is stored with the byte count captured so far, to place it against the
        // threshold.
        encoder.setSilenceCallback { reports += it to capturedBytes }
        encoder.init()
        encoder.start()
        while (reports.isEmpty()) Thread.sleep(10)
        silent = false
        while (reports.size < 2) Thread.sleep(10)
        encoder.stop()
        // 5 s of 44.1 kHz 16-bit stereo, reached within one 4096-byte read.
        val threshold = 44100L * 2 * 2 * 5
        assertEquals(true, reports[0].first)
        assertTrue(reports[0].second in threshold until threshold + 4096)
        // Sound after silence brings a second report, with false.
        assertEquals(false, reports[1].first)
    }

    /** The grant a consented projection dialog returns: a projection token that may capture audio and video. */
    private fun projectionGrant(): Intent = Intent().putExtras(Bundle().apply {
        // The projection binder is put under the extra key from which a MediaProjection token is
        // read.
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", fakeBinder(IMediaProjection::class.java) { _, _ -> null })
    })

    private fun projection(): MediaProjection =
        MediaProjection(RuntimeEnvironment.getApplication(), IMediaProjection.Stub.asInterface(
            fakeBinder(IMediaProjection::class.java) { _, _ -> null }))

    /** A local binder whose interface answers [answer], with true / zero for primitive results it leaves out. */
    private fun fakeBinder(type: Class<out IInterface>, answer: (String, Array<Any?>?) -> Any?): IBinder {
        // lateinit because the proxy's handler refers to the binder, which is only built after the
        // proxy.
        lateinit var binder: Binder
        val proxy = java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when {
                method.name == "asBinder" -> binder
                method.name == "toString" -> type.name
                // Every boolean result is true, so calls that check for success pass.
                method.returnType == java.lang.Boolean.TYPE -> true
                // Other non-void primitive results get their zero value, read from a fresh
                // one-element array of that type.
                method.returnType.isPrimitive && method.returnType != Void.TYPE ->
                    java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(method.returnType, 1), 0)
                else -> answer(method.name, args)
            }
        } as IInterface
        binder = object : Binder() {
            // Returning the proxy from queryLocalInterface makes Stub.asInterface use it directly,
            // with no transact calls.
            override fun queryLocalInterface(descriptor: String): IInterface = proxy
        }
        return binder
    }
}
