/*
 * Converts one source URI with a media3 Transformer into H.264 video and AAC audio, scaled to a
 * given short side and optionally starting at an offset. Every Transformer call is posted to a
 * private HandlerThread, and that thread's looper is also handed to the Transformer, so building,
 * listener callbacks and cancel all run on one thread. Output goes through a custom muxer factory
 * to a muxer that is given the sink callback. Completion and error call onEnd and then quit the
 * thread; cancel also quits the thread but does not call onEnd itself.
 */
package app.elbelio.castlab.transcode

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.muxer.Muxer
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import java.io.File

class TranscodeJob(
    private val context: Context,
    private val source: Uri,
    private val shortSide: Int,
    private val startMs: Long,
    private val sink: (ByteArray) -> Unit,
    private val onEnd: () -> Unit,
) {
    // All Transformer use on a Handler
    private val thread = HandlerThread("Transcode").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Stays null until the posted body of start runs, and is set back to null by cancel.
     */
    private var transformer: Transformer? = null

    fun start() {
        handler.post {
            // One key frame per second, bitrate sized to the resolution
            val settings = VideoEncoderSettings.Builder()
                .setBitrate(bitrateFor(shortSide))
                .setiFrameIntervalSeconds(1f)
                .build()

            // The TIME_UNSET delay switches off the limit on how far apart audio and video samples
            // may reach the muxer.
            transformer = Transformer.Builder(context)
                .setLooper(thread.looper)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setPortraitEncodingEnabled(true)
                .setMaxDelayBetweenMuxerSamplesMs(C.TIME_UNSET)
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(context)
                        .setRequestedVideoEncoderSettings(settings)
                        .build()
                )
                .setMuxerFactory(MuxerFactory())
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        Log.i(TAG, "Done, ${exportResult.videoFrameCount} frames")
                        // onEnd runs on the transcode thread, before the thread is asked to quit.
                        onEnd()
                        thread.quitSafely()
                    }

                    override fun onError(
                        composition: Composition, exportResult: ExportResult, exportException: ExportException
                    ) {
                        Log.w(TAG, "Stopped", exportException)
                        onEnd()
                        thread.quitSafely()
                    }
                })
                .build()

            val item = MediaItem.Builder().setUri(source).apply {
                // A startMs of zero or below leaves the item unclipped, so it plays from its
                // beginning.
                if (startMs > 0) setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startMs).build()
                )
            }.build()

            // Tone-map HDR sources to SDR
            val edited = EditedMediaItem.Builder(item)
                .setEffects(Effects(listOf(), listOf(Presentation.createForShortSide(shortSide))))
                .build()

            val composition = Composition.Builder(
                EditedMediaItemSequence.Builder(edited).build()
            )
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                .build()

            // The muxer writes to the sink; this path is not used for output
            val out = File(context.cacheDir, "transcode.ts")
            // Transformer.start needs an output path, but the factory's create ignores it.
            transformer?.start(composition, out.path)
        }
    }

    fun cancel() {
        // Once the thread has quit, a posted task would never run, so there is nothing left to
        // cancel.
        if (!thread.isAlive) return
        handler.post {
            transformer?.cancel()
            transformer = null
            thread.quitSafely()
        }
    }

    private inner class MuxerFactory : Muxer.Factory {
        /**
         * Each call ignores the path and builds a new muxer around the same sink.
         */
        override fun create(path: String): Muxer = TsStreamMuxer(sink)

        // Only H.264 video and AAC audio can be muxed
        override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> =
            when (trackType) {
                C.TRACK_TYPE_VIDEO -> ImmutableList.of(MimeTypes.VIDEO_H264)
                C.TRACK_TYPE_AUDIO -> ImmutableList.of(MimeTypes.AUDIO_AAC)
                else -> ImmutableList.of()
            }
    }

    companion object {
        private const val TAG = "Transcode"

        // short edge -> H.264 bitrate
        fun bitrateFor(shortSide: Int) = when {
            // For example, a short side of 720 gives 3,000,000 and 1080 falls to the last branch,
            // giving 6,000,000.
            shortSide <= 480 -> 1_500_000
            shortSide <= 720 -> 3_000_000
            else -> 6_000_000
        }
    }
}
