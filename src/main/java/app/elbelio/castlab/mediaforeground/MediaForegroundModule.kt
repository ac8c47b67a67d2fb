/*
 * Turns JS calls into Intents for MediaForegroundService, tagged with START, UPDATE or STOP
 * actions, and keeps the JS runtime alive with a headless task while playback is foregrounded.
 * Starting sends the START intent, sets isActive, then launches the keep-alive task, and stopping
 * reverses this. The service sends actions back through the static actionListener, which OnCreate
 * points at sendEvent and OnDestroy clears. keepAliveTaskId is read and written only inside
 * UI-thread blocks, so start and stop changes to it run one after another.
 */
package app.elbelio.castlab.mediaforeground

import android.content.Intent
import android.os.Build
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module exposing the media foreground service to JS.
 */
class MediaForegroundModule : Module() {

    /**
     * Becomes true only after sendCommand returns without throwing, so a missing React context
     * leaves it false; only stopMediaForeground resets it.
     */
    private var isActive = false

    // Headless JS task id while the media foreground is active — keeps JS
    // running while the app is backgrounded.
    private var keepAliveTaskId: Int? = null

    override fun definition() = ModuleDefinition {
        Name("ExpoMediaForeground")
        Events("onCastAction")

        OnCreate {
            // Kept in the companion so the service can reach it without a module reference; a null
            // positionMs is passed through to the event unchanged.
            actionListener = { action, positionMs ->
                sendEvent("onCastAction", mapOf("action" to action, "positionMs" to positionMs))
            }
        }

        OnDestroy {
            actionListener = null
            // Finishing the task here stops it from outliving the module when JS never calls
            // stopMediaForeground.
            stopKeepAlive()
        }

        AsyncFunction("startMediaForeground") { options: ForegroundOptions ->
            // Start as a foreground service so Android keeps the process + media
            // session alive while we're in the background.
            sendCommand("app.elbelio.castlab.mediaforeground.START", options, start = true)
            // Set after sendCommand, so an exception thrown there skips both the flag and the
            // keep-alive task.
            isActive = true

            // Keep the JS runtime alive too.
            startKeepAlive()
        }

        AsyncFunction("updateMediaForeground") { options: ForegroundOptions ->
            sendCommand("app.elbelio.castlab.mediaforeground.UPDATE", options, start = false)
        }

        AsyncFunction("stopMediaForeground") {
            // Without a React context no STOP intent is sent, but the flag and keep-alive are
            // still cleared below.
            appContext.reactContext?.let { ctx ->
                val intent = Intent(ctx, MediaForegroundService::class.java)
                intent.action = "app.elbelio.castlab.mediaforeground.STOP"
                ctx.startService(intent)
            }
            isActive = false
            stopKeepAlive()
        }

        // Synchronously report whether the foreground service is running.
        Function("isMediaForegroundActive") {
            isActive
        }
    }

    /**
     * Start the "CastLabKeepAlive" headless task so ReactNativeJS keeps running.
     * Runs on the UI thread.
     */
    private fun startKeepAlive() {
        val context = appContext.reactContext as? ReactContext ?: return
        UiThreadUtil.runOnUiThread {
            // A repeated start while a task is running does nothing, so only one task id is ever
            // tracked.
            if (keepAliveTaskId != null) return@runOnUiThread
            try {
                val config = HeadlessJsTaskConfig(
                    KEEP_ALIVE_TASK,
                    Arguments.createMap(),
                    0, // no explicit timeout — we stop it ourselves
                    true // allowedInForeground
                )
                keepAliveTaskId = HeadlessJsTaskContext
                    .getInstance(context)
                    .startTask(config)
                Log.i(TAG, "Keep-alive task started")
            } catch (e: Exception) {
                // The id stays null on failure, so the next start tries again.
                Log.w(TAG, "Keep-alive task failed: ${e.message}")
            }
        }
    }

    private fun stopKeepAlive() {
        val context = appContext.reactContext as? ReactContext ?: return
        UiThreadUtil.runOnUiThread {
            keepAliveTaskId?.let { id ->
                keepAliveTaskId = null
                HeadlessJsTaskContext.getInstance(context)
                    .finishTask(id)
                Log.i(TAG, "Keep-alive task finished")
            }
        }
    }

    /**
     * UPDATE passes start = false, which sends the intent with plain startService and never asks
     * for a new foreground start.
     */
    private fun sendCommand(action: String, options: ForegroundOptions, start: Boolean) {
        val ctx = appContext.reactContext
            ?: throw Exception("No React context")

        val intent = Intent(ctx, MediaForegroundService::class.java)
        intent.action = action
        intent.putExtra("title", options.title)
        intent.putExtra("text", options.text)
        intent.putExtra("isPlaying", options.isPlaying)
        intent.putExtra("showControls", options.showControls)
        intent.putExtra("playLabel", options.playLabel)
        intent.putExtra("pauseLabel", options.pauseLabel)
        intent.putExtra("stopLabel", options.stopLabel)
        intent.putExtra("prevLabel", options.prevLabel)
        intent.putExtra("nextLabel", options.nextLabel)
        // Converted to Long so both times are stored as long extras whatever numeric type the
        // options use.
        intent.putExtra("positionMs", options.positionMs.toLong())
        intent.putExtra("durationMs", options.durationMs.toLong())
        intent.putExtra("artworkUri", options.artworkUri)

        // For example, START on API 26 or higher uses startForegroundService, while START below
        // API 26, and every UPDATE, uses startService.
        if (start && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
        } else {
            ctx.startService(intent)
        }
    }

    companion object {
        private const val TAG = "MediaForeground"

        /** Name of the headless JS keep-alive task. */
        const val KEEP_ALIVE_TASK = "CastLabKeepAlive"

        /** Listener set in OnCreate to emit cast actions to JS. */
        @Volatile
        var actionListener: ((action: String, positionMs: Long?) -> Unit)? = null
    }
}
