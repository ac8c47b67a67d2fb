/*
 * Bridges a JavaScript layer to Android screen and system-audio capture as an Expo module named
 * ExpoScreenShare. A request function stores the port, audio-only flag and size, then opens the
 * media projection permission dialog. When the dialog returns, the activity result handler
 * installs static callbacks on ScreenCaptureService and starts it with the granted token. Those
 * callbacks keep isSharing current and emit events. Quality changes and stop are sent to the same
 * service as intent actions, and intents carrying the START_SCREEN_SHARE extra are reported once,
 * either by polling or as an event.
 */
package app.elbelio.castlab.screenshare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ScreenShareModule : Module() {

    companion object {
        private const val TAG = "ScreenShareModule"
        /**
         * Lets OnActivityResult pick out the permission dialog this module launched; results
         * carrying any other code are ignored.
         */
        private const val REQUEST_CODE = 10011
    }

    /**
     * Set true only by the service's started callback, and false on a stopped callback, an error
     * or an explicit stop; setScreenShareQuality and isScreenSharing read it.
     */
    private var isSharing = false
    /**
     * The pending fields carry request parameters across the asynchronous permission dialog to the
     * activity result. pendingShortSide is written only by requestScreenShare, so an audio request
     * reuses the last video size.
     */
    private var pendingPort: Int = 9126
    private var pendingAudioOnly: Boolean = false
    private var pendingShortSide: Int = 0
    /** The mode of the running share, taken from its request when the service reports it started. */
    private var sharingAudioOnly = false
    /** Quality changes sent to the service and not yet answered, oldest first. */
    private val pendingQuality = ConcurrentLinkedQueue<Promise>()

    override fun definition() = ModuleDefinition {
        Name("ExpoScreenShare")

        Events(
            "onScreenShareStarted",
            "onScreenShareStopped",
            "onScreenShareError",
            "onAudioSilence",
            // Emitted when a new intent from the screen-share tile arrives.
            "onTileRequest"
        )

        // Request screen capture and stream on the given port once permission is granted.
        AsyncFunction("requestScreenShare") { port: Int, shortSide: Int ->
            pendingShortSide = shortSide
            // Returns once the dialog is launched, and the outcome arrives later as events; an
            // exception thrown here rejects the call.
            requestCapture(port, audioOnly = false)
        }

        // Change the capture size while a video share is running.
        AsyncFunction("setScreenShareQuality") { shortSide: Int, promise: Promise ->
            val context = appContext.reactContext
            // An audio-only share refuses quality changes.
            if (!isSharing || sharingAudioOnly || context == null) {
                promise.reject("ERR_NOT_SHARING", "Screen share is not running", null)
                return@AsyncFunction
            }
            // The service answers each change in turn, so one reply settles only the oldest
            // waiting call.
            pendingQuality.add(promise)
            ScreenCaptureService.onQualityApplied = { error ->
                val pending = pendingQuality.poll()
                if (error == null) pending?.resolve(null)
                else pending?.reject("ERR_QUALITY", error, null)
            }
            val intent = Intent(context, ScreenCaptureService::class.java).apply {
                action = "app.elbelio.castlab.screenshare.QUALITY"
                putExtra("shortSide", shortSide)
            }
            context.startService(intent)
        }

        // Capture system audio only. Requires Android 10+.
        AsyncFunction("requestAudioShare") { port: Int ->
            requestCapture(port, audioOnly = true)
        }

        // Result of the media projection permission dialog.
        OnActivityResult { _, (requestCode, resultCode, data) ->
            if (requestCode != REQUEST_CODE) return@OnActivityResult
            // data holds the projection grant, which is forwarded to the service as an extra.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // The callbacks are installed before the service starts, so they are already
                    // in place when the service reports.
                    ScreenCaptureService.onSilenceDetected = {
                        sendEvent("onAudioSilence", emptyMap<String, Any>())
                    }
                    ScreenCaptureService.onCaptureStarted = {
                        isSharing = true
                        sharingAudioOnly = pendingAudioOnly
                        sendEvent("onScreenShareStarted", mapOf("port" to pendingPort, "audioOnly" to pendingAudioOnly))
                    }
                    ScreenCaptureService.onCaptureStopped = { audioOnly ->
                        isSharing = false
                        sendEvent("onScreenShareStopped", mapOf("audioOnly" to audioOnly))
                    }
                    ScreenCaptureService.onCaptureError = { error ->
                        isSharing = false
                        sendEvent("onScreenShareError", mapOf("error" to error))
                    }
                    startService(resultCode, data, pendingPort, pendingAudioOnly)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start screen share: ${e.message}")
                    // Falls back to "Unknown error" when the exception has no message.
                    sendEvent("onScreenShareError", mapOf("error" to (e.message ?: "Unknown error")))
                }
            } else {
                sendEvent("onScreenShareError", mapOf("error" to "Permission denied"))
            }
        }

        // Returns true once if the current activity's intent was flagged by the screen-share tile,
        // clearing the flag.
        AsyncFunction("consumeTileRequest") {
            val intent = appContext.currentActivity?.intent
            // The comparison with true maps a missing activity or intent to false.
            val fromTile = intent?.getBooleanExtra("app.elbelio.castlab.START_SCREEN_SHARE", false) == true
            // Removing the extra makes a second call on the same intent return false.
            if (fromTile) intent?.removeExtra("app.elbelio.castlab.START_SCREEN_SHARE")
            fromTile
        }

        // Tile requests that arrive as new intents are forwarded as events.
        OnNewIntent { intent ->
            if (intent.getBooleanExtra("app.elbelio.castlab.START_SCREEN_SHARE", false)) {
                intent.removeExtra("app.elbelio.castlab.START_SCREEN_SHARE")
                // The event carries an empty payload; only its arrival matters.
                sendEvent("onTileRequest", emptyMap<String, Any>())
            }
        }

        // Stop screen share
        AsyncFunction("stopScreenShare") {
            // Clear callbacks to prevent stale events
            ScreenCaptureService.onSilenceDetected = null
            // Clearing the callbacks first keeps the service's stopped callback from emitting a
            // second onScreenShareStopped. This function emits its own event, using the mode of
            // the running share.
            ScreenCaptureService.onCaptureStarted = null
            ScreenCaptureService.onCaptureStopped = null
            ScreenCaptureService.onCaptureError = null

            stopService()
            isSharing = false
            sendEvent("onScreenShareStopped", mapOf("audioOnly" to sharingAudioOnly))
        }

        // Check if currently sharing
        Function("isScreenSharing") {
            isSharing
        }
    }

    private fun requestCapture(port: Int, audioOnly: Boolean) {
        val activity = appContext.currentActivity
            ?: throw Exception("No current activity")
        // System audio playback capture needs API 29 (Q) or later.
        if (audioOnly && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw Exception("Audio capture requires Android 10 or later")
        }

        // These are assigned only after both checks pass, so a failed request leaves the previous
        // values in place.
        pendingPort = port
        pendingAudioOnly = audioOnly

        val projectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
            as MediaProjectionManager
        val captureIntent = projectionManager.createScreenCaptureIntent()
        // The user's answer comes back to OnActivityResult tagged with REQUEST_CODE.
        activity.startActivityForResult(captureIntent, REQUEST_CODE)
    }

    private fun startService(resultCode: Int, data: Intent, port: Int, audioOnly: Boolean) {
        val context = appContext.reactContext
            ?: throw Exception("No React context")

        val intent = Intent(context, ScreenCaptureService::class.java).apply {
            // The action selects video or audio-only mode, and the service reads the extras set
            // below.
            action = if (audioOnly) "app.elbelio.castlab.screenshare.START_AUDIO" else "app.elbelio.castlab.screenshare.START"
            putExtra("resultCode", resultCode)
            putExtra("data", data)
            putExtra("port", port)
            putExtra("shortSide", pendingShortSide)
        }

        // From API 26, a service started this way must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun stopService() {
        // Without a React context, no stop command is sent, but the caller still resets isSharing
        // and emits the stopped event.
        val context = appContext.reactContext ?: return
        val intent = Intent(context, ScreenCaptureService::class.java).apply {
            action = "app.elbelio.castlab.screenshare.STOP"
        }
        // The stop action is delivered to the service as a command.
        try {
            context.startService(intent)
        } catch (e: Exception) {
            // A failure is only logged, so stopScreenShare still resets its state and emits the
            // event.
            Log.e(TAG, "Failed to stop the capture service: ${e.message}")
        }
    }
}
