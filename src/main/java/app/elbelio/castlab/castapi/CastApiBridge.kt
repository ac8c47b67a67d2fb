package app.elbelio.castlab.castapi

import android.os.RemoteCallbackList
import android.util.Log

import app.elbelio.castlab.api.ICastStateCallback

/**
 * Rendezvous between cast calls coming from another process and the engine
 * module.
 *
 * It keeps the state reported by the engine, emits commands to it, and
 * forwards state changes to every bound controller.
 */
object CastApiBridge {

    private const val TAG = "CastApiBridge"

    @Volatile private var module: CastApiModule? = null
    @Volatile var connected: Boolean = false
        private set
    @Volatile var deviceName: String = ""
        private set
    @Volatile var state: String = NO_STATE
        private set
    @Volatile private var requestedMedia: String = ""
    @Volatile private var currentMedia: String = ""
    @Volatile var devices: String = NO_DEVICE
        private set

    private val callbacks = RemoteCallbackList<ICastStateCallback>()

    fun attach(instance: CastApiModule) {
        module = instance
    }

    fun detach(instance: CastApiModule) {
        // Only the attached module may detach.
        if (module === instance) {
            module = null
            // Reset publishes a disconnected state, so controllers learn the engine left even
            // though no device event arrived.
            reset()
        }
    }

    /** Clears state and tells the controllers the session is gone. */
    fun reset() {
        // requestedMedia is cleared before publish so ownsSession() is false during and after the
        // broadcast.
        requestedMedia = ""
        devices = NO_DEVICE
        publish(false, "", "", NO_STATE)
    }

    /** True when an engine is attached and a device is connected. */
    val isReady: Boolean get() = module != null && connected

    /** Describes both readiness conditions so the missing one can be named. */
    fun readyState(): String = "engine=${module != null} connected=$connected"

    /**
     * Records the state reported by the engine and forwards it to every
     * controller.
     */
    fun publish(connected: Boolean, deviceName: String, media: String, state: String) {
        // Logging fires only on transitions, so repeated identical reports from the engine stay
        // quiet.
        if (connected != this.connected) {
            Log.i(TAG, "connected $connected, device $deviceName")
        }
        if (media != currentMedia) {
            Log.i(TAG, "playing $media, requested $requestedMedia")
        }
        // Fields are written one by one without a lock, so a reader may briefly see a new
        // connected flag with an old device name.
        this.connected = connected
        this.deviceName = deviceName
        this.currentMedia = media
        this.state = state
        broadcast(state)
    }

    /**
     * True when the lab is currently playing what its last cast call asked
     * for.
     */
    fun ownsSession(): Boolean =
        requestedMedia.isNotEmpty() && requestedMedia == currentMedia

    /**
     * Forwards a playback command to the controllers, subject to an ownership
     * check.
     *
     * Answers NOT_OWNED when the session is not the one last requested, and
     * OWNER_LOST when no controller received the command, in which case the
     * session is released.
     */
    fun relay(command: String): String = when {
        // Ownership needs a non-empty requested name equal to what the engine last reported
        // playing, so nothing is sent until the engine confirms the cast started.
        !ownsSession() -> {
            Log.i(
                TAG,
                "$command not owned, requested $requestedMedia, playing $currentMedia",
            )
            NOT_OWNED
        }
        // The count only covers controllers whose onCommand call did not throw; zero means every
        // binder died or failed, so the session is treated as abandoned.
        broadcastCommand(command) > 0 -> RELAYED
        else -> {
            Log.i(TAG, "$command lost its caller, session released")
            // Clearing the requested name makes later relays answer NOT_OWNED instead of retrying
            // a session no controller holds.
            requestedMedia = ""
            OWNER_LOST
        }
    }

    /**
     * Replaces the list of discovered devices, sent as a JSON array, and
     * forwards it to every controller.
     */
    fun publishDevices(devices: String) {
        this.devices = devices
        broadcastDevices(devices)
    }

    fun register(callback: ICastStateCallback?) {
        if (callback == null) return
        callbacks.register(callback)
        // Seed the newcomer with the current state and devices.
        try {
            // A controller that throws while being seeded stays registered; the exception is
            // swallowed so registration itself never fails.
            callback.onStateChanged(state)
            callback.onDevicesChanged(devices)
        } catch (_: Exception) {
        }
    }

    fun unregister(callback: ICastStateCallback?) {
        if (callback != null) callbacks.unregister(callback)
    }

    /**
     * Emits a command to the engine without requiring a connected device.
     * Returns whether an engine was attached to receive it.
     */
    fun request(name: String, value: Any?): Boolean {
        // The module is read once into a local so a concurrent detach cannot null it between the
        // check and emit.
        val engine = module ?: return false
        engine.emit(EVENT_COMMAND, mapOf("command" to name, "value" to value))
        return true
    }

    /**
     * Emits a command to the engine. The return value only tells that an
     * attached engine with a connected device received it, not what it did.
     */
    fun command(name: String, value: Any?): Boolean {
        val engine = module ?: return false
        // Unlike request(), a command with no connected device is dropped and reported as
        // undelivered.
        if (!connected) return false
        engine.emit(EVENT_COMMAND, mapOf("command" to name, "value" to value))
        return true
    }

    fun requestCast(uri: String, mimeType: String, name: String, title: String): Boolean {
        val engine = module ?: return false
        if (!connected) return false
        engine.emit(
            EVENT_CAST,
            mapOf("items" to
                listOf(mapOf("uri" to uri, "name" to name, "mimeType" to mimeType, "title" to title)))
        )
        // Recorded once the request is emitted; ownsSession() only becomes
        // true when the engine reports this media as playing.
        requestedMedia = name
        return true
    }

    @Synchronized
    private fun broadcastDevices(devices: String) {
        // beginBroadcast must be paired with finishBroadcast and cannot be nested, which is why
        // each broadcast method is synchronized on the object.
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
            try {
                callbacks.getBroadcastItem(i).onDevicesChanged(devices)
            } catch (_: Exception) {
            }
        }
        callbacks.finishBroadcast()
    }

    @Synchronized
    private fun broadcastCommand(command: String): Int {
        var delivered = 0
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
            try {
                callbacks.getBroadcastItem(i).onCommand(command)
                delivered++
            } catch (_: Exception) {
            }
        }
        callbacks.finishBroadcast()
        return delivered
    }

    const val EVENT_CAST = "onCastRequest"
    const val EVENT_COMMAND = "onCastCommand"
    private const val NO_STATE = "{\"connected\":false}"
    private const val NO_DEVICE = "[]"
    const val RELAYED = "relayed"
    const val NOT_OWNED = "not-owned"
    const val OWNER_LOST = "owner-lost"

    @Synchronized
    private fun broadcast(state: String) {
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
            try {
                callbacks.getBroadcastItem(i).onStateChanged(state)
            } catch (_: Exception) {
            }
        }
        callbacks.finishBroadcast()
    }
}
