/*
 * Exposes a bound AIDL service through which other apps cast a shared file or an http(s) URL,
 * drive playback, discover and connect devices, and set artwork, with most calls forwarded to
 * CastApiBridge. Shared descriptors go through receive, which copies them into a cache inbox under
 * a sanitized, nanoTime-prefixed name and prunes older copies on each call. Once the bridge
 * accepts a cast, artwork is cleared and the caller's PendingIntent is sent to
 * MediaForegroundService by startService intents whose failures are only logged.
 */
package app.elbelio.castlab.castapi

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import android.webkit.MimeTypeMap
import app.elbelio.castlab.api.ICastService
import app.elbelio.castlab.api.ICastStateCallback
import java.io.File

/**
 * Receives media from other apps, through the ICastService AIDL. Shared files are copied into the
 * app's cache before the cast is handed to CastApiBridge, remote URLs are handed on as they are.
 */
class CastApiService : Service() {

    /**
     * The one stub handed to every client by onBind; apart from cast, castUri, connect and
     * setArtwork its methods return the bridge's answer unchanged.
     */
    private val binder: ICastService.Stub = object : ICastService.Stub() {

        override fun isConnected(): Boolean = CastApiBridge.isReady

        override fun deviceName(): String = CastApiBridge.deviceName

        override fun state(): String = CastApiBridge.state

        override fun cast(
            media: ParcelFileDescriptor?,
            mimeType: String?,
            displayName: String?,
            returnIntent: PendingIntent?
        ): Boolean {
            // With no descriptor there is nothing to copy or close.
            if (media == null) return false
            // The descriptor is closed here because receive, whose AutoCloseInputStream would
            // otherwise close it, is never reached on this path.
            if (!CastApiBridge.isReady) {
                Log.i(TAG, "Cast refused, ${CastApiBridge.readyState()}")
                closeQuietly(media)
                return false
            }
            // A missing or empty MIME type falls back to application/octet-stream, which also
            // decides what extension uniqueName may add.
            val type = mimeType?.takeIf { it.isNotEmpty() } ?: DEFAULT_TYPE
            // A copy of our own, so the cast does not depend on the caller keeping its file readable.
            val file = receive(media, displayName, type) ?: return false

            // The caller's uid is resolved to a package name only for this log line.
            val caller = packageManager.getNameForUid(Binder.getCallingUid()) ?: "an unknown app"
            Log.i(TAG, "$caller asked to cast ${file.name}")

            // Strips any path from displayName, so "dir/song.mp3" becomes "song.mp3"; without a
            // displayName the timestamped copy name is the title.
            val title = displayName?.substringAfterLast('/') ?: file.name
            // The bridge receives a file URI to the cached copy, not the caller's descriptor.
            val accepted = CastApiBridge.requestCast(Uri.fromFile(file).toString(), type, file.name, title)
            if (accepted) {
                // Clears the previous cast's artwork.
                publishArtwork("")
                // Hands the caller's return intent over to the media service.
                publishReturnIntent(returnIntent)
            } else {
                // The bridge refused the cast, so the copy is not needed.
                file.delete()
            }
            return accepted
        }

        override fun play(): Boolean = CastApiBridge.command("play", null)
        override fun pause(): Boolean = CastApiBridge.command("pause", null)
        override fun seek(positionSeconds: Int): Boolean = CastApiBridge.command("seek", positionSeconds)

        // Out-of-range volumes are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0, then widened
        // to Double for the bridge.
        override fun setVolume(volume: Float): Boolean =
            CastApiBridge.command("setVolume", volume.coerceIn(0f, 1f).toDouble())

        override fun mute(muted: Boolean): Boolean = CastApiBridge.command("mute", muted)
        override fun disconnect(): Boolean = CastApiBridge.command("disconnect", null)

        override fun registerCallback(callback: ICastStateCallback) = CastApiBridge.register(callback)
        override fun unregisterCallback(callback: ICastStateCallback) = CastApiBridge.unregister(callback)

        override fun startDiscovery(): Boolean = CastApiBridge.request("startDiscovery", null)
        override fun stopDiscovery(): Boolean = CastApiBridge.request("stopDiscovery", null)
        override fun devices(): String = CastApiBridge.devices

        // A null or empty id returns false without reaching the bridge.
        override fun connect(deviceId: String?): Boolean =
            !deviceId.isNullOrEmpty() && CastApiBridge.request("connect", deviceId)

        // A remote URL wins over an image; a non-remote URL such as a file or content URI is
        // ignored and the image is checked instead. publishArtwork swallows its own failures, so
        // true only means the request was sent.
        override fun setArtwork(url: String?, image: ParcelFileDescriptor?): Boolean {
            // A remote URL is handed on as is.
            if (!url.isNullOrEmpty() && isRemote(url)) {
                publishArtwork(url)
                return true
            }
            if (image == null) {
                // No artwork given, so clear the current one.
                publishArtwork("")
                return true
            }
            // The image shares the inbox with cast media, so it is pruned by the same ten-minute
            // rule.
            val file = receive(image, "artwork", "image/jpeg") ?: return false
            publishArtwork(Uri.fromFile(file).toString())
            return true
        }

        override fun castUri(
            url: String?,
            mimeType: String?,
            displayName: String?,
            returnIntent: PendingIntent?
        ): Boolean {
            // The scheme is checked before readiness, so a non-http URL is refused even while
            // connected.
            if (url.isNullOrEmpty() || !isRemote(url)) {
                Log.i(TAG, "Cast refused, only http and https are accepted")
                return false
            }
            if (!CastApiBridge.isReady) {
                Log.i(TAG, "Cast refused, ${CastApiBridge.readyState()}")
                return false
            }
            val type = mimeType?.takeIf { it.isNotEmpty() } ?: DEFAULT_TYPE
            val filename = uniqueName(displayName ?: url.substringAfterLast('/'), type)
            val caller = packageManager.getNameForUid(Binder.getCallingUid()) ?: "an unknown app"
            Log.i(TAG, "$caller asked to cast $filename from a url")

            val title = displayName?.substringAfterLast('/') ?: filename
            // The URL is passed on unchanged; unlike cast there is no local copy to delete on
            // refusal.
            val accepted = CastApiBridge.requestCast(url, type, filename, title)
            if (accepted) {
                publishArtwork("")
                publishReturnIntent(returnIntent)
            }
            return accepted
        }

        override fun apiVersion(): Int = API_VERSION
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Sends an explicit intent to MediaForegroundService in this package; an empty string is how
     * callers here ask for the artwork to be cleared.
     */
    private fun publishArtwork(uri: String?) {
        val intent = Intent(ACTION_SET_ARTWORK)
            .setComponent(ComponentName(packageName, MEDIA_SERVICE))
            .putExtra(EXTRA_ARTWORK_URI, uri)
        try {
            startService(intent)
        } catch (e: Exception) {
            // Missing artwork is never a reason to refuse a cast.
            Log.w(TAG, "Could not hand the artwork over: ${e.message}")
        }
    }

    private fun publishReturnIntent(returnIntent: PendingIntent?) {
        val intent = Intent(ACTION_SET_RETURN_INTENT)
            .setComponent(ComponentName(packageName, MEDIA_SERVICE))
            .putExtra(EXTRA_RETURN_INTENT, returnIntent)
        try {
            startService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Could not hand the return intent over: ${e.message}")
        }
    }

    /**
     * Copies what the caller shared into the app's own cache. Returns null when it cannot be read.
     */
    private fun receive(media: ParcelFileDescriptor, displayName: String?, mimeType: String): File? {
        // Pruning runs before the new file is created, so the copy made below is never removed by
        // this call.
        val inbox = File(cacheDir, INBOX).apply { mkdirs() }
        purge(inbox)

        // AutoCloseInputStream closes the caller's descriptor when the stream closes, on success
        // and on failure alike.
        val file = File(inbox, uniqueName(displayName, mimeType))
        return try {
            ParcelFileDescriptor.AutoCloseInputStream(media).use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            file
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the shared media: ${e.message}")
            // A partly written copy is removed so it does not linger until the next purge.
            file.delete()
            null
        }
    }

    /**
     * Deletes the inbox files older than KEEP_MS.
     */
    private fun purge(inbox: File) {
        // KEEP_MS is 600,000 ms: a file last written eleven minutes ago is deleted, one written
        // nine minutes ago is kept. Pruning happens only when receive runs.
        val cutoff = System.currentTimeMillis() - KEEP_MS
        inbox.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
    }

    private fun uniqueName(displayName: String?, mimeType: String): String {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "my song (1)"
        // becomes "my_song__1_"; an empty result falls back to "shared".
        val base = (displayName ?: "").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifEmpty { FALLBACK_NAME }
        // Adds an extension from the MIME type when the name has none.
        val withExtension = if ('.' in base) base else base + extensionFor(mimeType)
        // Any dot counts as an extension, so ".hidden" gets none added; the nanoTime prefix keeps
        // names from successive calls apart.
        return "${System.nanoTime()}_$withExtension"
    }

    private fun extensionFor(mimeType: String): String {
        val fromMap = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // A MIME type MimeTypeMap cannot map adds no extension at all.
        return if (fromMap.isNullOrEmpty()) "" else ".$fromMap"
    }

    private fun closeQuietly(media: ParcelFileDescriptor) {
        try {
            media.close()
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val TAG = "CastApiService"
        private const val INBOX = "castapi"
        private const val FALLBACK_NAME = "shared"
        private const val DEFAULT_TYPE = "application/octet-stream"

        // How long a received file is kept in the inbox.
        private const val KEEP_MS = 10 * 60_000L
        /**
         * A class name inside this app, paired with packageName to build the explicit
         * ComponentName.
         */
        private const val MEDIA_SERVICE = "app.elbelio.castlab.mediaforeground.MediaForegroundService"
        private const val ACTION_SET_ARTWORK = "app.elbelio.castlab.mediaforeground.SET_ARTWORK"
        private const val EXTRA_ARTWORK_URI = "artworkUri"
        private const val ACTION_SET_RETURN_INTENT = "app.elbelio.castlab.mediaforeground.SET_RETURN_INTENT"
        private const val EXTRA_RETURN_INTENT = "returnIntent"

        // Only http and https URLs are accepted.
        private fun isRemote(url: String) =
            url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)
        private const val API_VERSION = 1
    }
}
