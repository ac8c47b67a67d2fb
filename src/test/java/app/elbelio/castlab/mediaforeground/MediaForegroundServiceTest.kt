/*
 * Drives the media foreground service through the "ExpoMediaForeground" module: start, update,
 * stop and a notification button press. The module only records a service start, so each step then
 * hands that intent to one reused ServiceController and runs onStartCommand. The notification the
 * service shows is then checked for its texts and action labels. A button's PendingIntent, sent
 * back to the service, becomes an "onCastAction" event in JS.
 */
package app.elbelio.castlab.mediaforeground

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * The shadows from KeepAliveShadows need these React packages instrumented before Robolectric can
 * replace their methods.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowArguments::class, ShadowHeadlessJsTaskContext::class],
    instrumentedPackages = ["com.facebook.react.bridge", "com.facebook.react.jstasks"],
)
class MediaForegroundServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = AppContext.current!!
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    /**
     * Set on the first delivery and reused afterwards, so later intents reach the same service
     * instance.
     */
    private lateinit var service: ServiceController<MediaForegroundService>

    @Before
    fun listen() {
        host.eventListener = { _, event, body -> events += event to body }
    }

    /** Hands the intent the module started to the service, as Android would. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        // The first delivery builds and creates the service with the intent; later ones swap the
        // intent on the existing controller.
        service = if (::service.isInitialized) service.withIntent(intent) else {
            Robolectric.buildService(MediaForegroundService::class.java, intent).create()
        }
        service.startCommand(0, 1)
    }

    private fun start() {
        host.call(
            "ExpoMediaForeground", "startMediaForeground",
            mapOf("title" to "Film", "text" to "Living room TV", "isPlaying" to true, "showControls" to true,
                "pauseLabel" to "Halt", "positionMs" to 1000.0, "durationMs" to 60000.0)
        )
        deliver()
    }

    @Test
    fun startUpdateAndStop() {
        start()
        assertEquals(true, host.call("ExpoMediaForeground", "isMediaForegroundActive"))
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Film", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Living room TV", shown.extras.getString(Notification.EXTRA_TEXT))
        // The "pauseLabel" option replaces the default label of the second action.
        assertEquals(listOf("Previous", "Halt", "Next", "Stop"), shown.actions.map { it.title.toString() })

        host.call(
            "ExpoMediaForeground", "updateMediaForeground",
            mapOf("title" to "Film", "text" to "Paused", "isPlaying" to false, "showControls" to true)
        )
        deliver()
        // After the update there is still one notification, so the update replaced it rather than
        // adding another.
        val updated = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Paused", updated.extras.getString(Notification.EXTRA_TEXT))
        // With isPlaying false, the second action reads "Play" instead of the pause label.
        assertEquals("Play", updated.actions[1].title.toString())

        host.call("ExpoMediaForeground", "stopMediaForeground")
        deliver()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(false, host.call("ExpoMediaForeground", "isMediaForegroundActive"))
    }

    @Test
    fun buttonPressReachesJs() {
        start()
        val pause = shadowOf(service.get()).lastForegroundNotification.actions[1].actionIntent
        // The saved intent of the pause action is sent to the service as a new start command, as a
        // tap would.
        service.withIntent(shadowOf(pause).savedIntent).startCommand(0, 2)
        // The pause press emits exactly one event, with positionMs null.
        assertEquals(listOf("onCastAction" to mapOf("action" to "pause", "positionMs" to null)), events)
    }
}
