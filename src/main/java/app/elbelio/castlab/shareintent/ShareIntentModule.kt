/*
 * Turns Android share intents into lists of maps for JavaScript. Each shared stream becomes a map
 * with uri, name and mimeType, and plain shared text becomes one map that also carries a text
 * field. A share that launched the app is returned by getPendingShare, and a share that arrives
 * later is pushed through the onShareIntent event. After a non-empty result the intent's action is
 * cleared, so reading that intent again yields an empty list.
 */
package app.elbelio.castlab.shareintent

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

/**
 * Expo Module "ExpoShareIntent" — surfaces content shared into castlab
 * via an Android share-sheet intent (text, links and files).
 */
class ShareIntentModule : Module() {
    override fun definition(): ModuleDefinitionData = ModuleDefinition {
        Name("ExpoShareIntent")
        Events("onShareIntent")

        // Consume the share intent that launched this process.
        AsyncFunction("getPendingShare") {
            // With no current activity there is no intent to read, so an empty list is returned.
            val intent = appContext.currentActivity?.intent ?: return@AsyncFunction emptyList<Map<String, Any?>>()
            val items = extractItems(intent)
            if (items.isNotEmpty()) {
                intent.action = null   // consume so the same share is not returned again
            }
            items
        }

        // A new share arriving while the app is already running.
        OnNewIntent { intent: Intent ->
            val items = extractItems(intent)
            if (items.isNotEmpty()) {
                // Clears the action just as getPendingShare does, and sends the event only when
                // something was extracted.
                intent.action = null
                sendEvent("onShareIntent", mapOf("items" to items))
            }
        }
    }

    private fun extractItems(intent: Intent): List<Map<String, Any?>> {
        // Only the two send actions produce URIs, so an intent whose action was cleared falls
        // through to an empty list.
        val uris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            Intent.ACTION_SEND ->
                listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            else -> emptyList()
        }

        // Streams take precedence, so EXTRA_TEXT is ignored whenever at least one URI is present.
        if (uris.isNotEmpty()) {
            return uris.map { describe(it) }
        }

        // No stream — fall back to plain text / URL.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
        // Text is accepted only for ACTION_SEND, so a SEND_MULTIPLE with text alone returns
        // nothing. Whitespace-only text trims to empty and is dropped.
        if (intent.action == Intent.ACTION_SEND && !text.isNullOrEmpty()) {
            return listOf(
                mapOf("text" to text, "uri" to "", "name" to "", "mimeType" to "text/plain"),
            )
        }
        return emptyList()
    }

    private fun describe(uri: Uri): Map<String, Any?> {
        val resolver = appContext.reactContext?.contentResolver
        // Starts from the last path segment, or "shared" if the URI has none, and is replaced only
        // when the resolver reports a display name.
        var name = uri.lastPathSegment ?: FALLBACK_NAME
        try {
            resolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column (index -1) or an empty cursor keeps the default name.
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getString(index)?.let { name = it }
                }
            }
        } catch (e: Exception) {
            // A failed query is only logged, so the item is still returned with its default name.
            Log.w(TAG, "Could not read the name of $uri: ${e.message}")
        }
        // mimeType is an empty string when there is no resolver or the type is unknown.
        return mapOf(
            "uri" to uri.toString(),
            "name" to name,
            "mimeType" to (resolver?.getType(uri) ?: ""),
        )
    }

    companion object {
        private const val TAG = "ShareIntentModule"
        private const val FALLBACK_NAME = "shared"
    }
}
