/*
 * Checks that shared content reaches JS once each way. A launch intent holding two streams is
 * taken once through getPendingShare and is then empty. A later text share, trimmed, arrives as
 * one "onShareIntent" event, while a VIEW intent for an http URI adds no event.
 */
package app.elbelio.castlab.shareintent

import android.content.Intent
import android.net.Uri
import app.elbelio.castlab.MainActivity
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareIntentModuleTest {

    @Test
    fun launchAndNewSharesReachJsOnce() {
        val host = AppContext.current!!
        val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
        host.eventListener = { _, event, body -> events += event to body }

        val streams = arrayListOf(Uri.parse("content://com.example.files/clip1.mp4"), Uri.parse("content://com.example.files/clip2.mp4"))
        val activity = MainActivity()
        // A multi-item share of two content URIs, as a launching intent would carry.
        activity.intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
        // What the delegate wrapper does when the activity is created.
        host.currentActivity = activity

        val pending = host.call("ExpoShareIntent", "getPendingShare") as List<*>
        assertEquals(streams.map { it.toString() }, pending.map { (it as Map<*, *>)["uri"] })
        // The pending share is consumed by the first read.
        assertEquals(emptyList<Any>(), host.call("ExpoShareIntent", "getPendingShare"))

        host.onNewIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " http://media.local/a.mp4 "))
        host.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://media.local/b.mp4")))
        // Only the text share produced an event; the VIEW intent added none.
        assertEquals(1, events.size)
        val (event, body) = events.single()
        assertEquals("onShareIntent", event)
        val item = (body!!["items"] as List<*>).single() as Map<*, *>
        // Surrounding spaces are trimmed from the shared text.
        assertEquals("http://media.local/a.mp4", item["text"])
        assertTrue(item["mimeType"] == "text/plain")
    }
}
