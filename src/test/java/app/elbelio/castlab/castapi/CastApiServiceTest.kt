/*
 * Exercises the binder API that other apps use to cast through the app's engine, with the Expo
 * module "ExpoCastApi" standing in as the engine. Each test resets the module, binds
 * CastApiService locally and talks to it through ICastService. The module's publish calls feed
 * connection, device and media state that the service reports. The service's cast and control
 * calls come back as events recorded from the Expo host. The relay call sends engine commands back
 * to a registered callback.
 */
package app.elbelio.castlab.castapi

import android.content.Intent
import android.os.ParcelFileDescriptor
import app.elbelio.castlab.api.ICastService
import app.elbelio.castlab.api.ICastStateCallback
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastApiServiceTest {

    /**
     * Records each callback in arrival order, so the test can check the latest state, device list
     * and commands.
     */
    private class Recorder : ICastStateCallback.Stub() {
        val states = mutableListOf<String>()
        val devices = mutableListOf<String>()
        val commands = mutableListOf<String>()
        override fun onStateChanged(state: String) { states += state }
        override fun onDevicesChanged(devices: String) { this.devices += devices }
        override fun onCommand(command: String) { commands += command }
    }

    /**
     * Read on each use, so it always returns the current Expo context.
     */
    private val host get() = AppContext.current!!
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    private lateinit var api: ICastService

    @Before
    fun bind() {
        // Collects every event that modules send, as name and body, in order.
        host.eventListener = { _, event, body -> events += event to body }
        // Clears the engine state before each test, so a connection or session from an earlier
        // test does not carry over.
        host.call("ExpoCastApi", "reset")
        val service = Robolectric.setupService(CastApiService::class.java)
        // onBind returns a local Stub, so asInterface hands back the service itself and calls run
        // directly on this thread.
        api = ICastService.Stub.asInterface(service.onBind(Intent()))
    }

    /**
     * Arguments in order: connected flag, device name "Living room", the media now playing, and a
     * state JSON that the service returns as-is from state().
     */
    private fun publish(connected: Boolean, media: String) =
        host.call("ExpoCastApi", "publish", connected, "Living room", media, "{\"connected\":$connected}")

    /**
     * The caller's file is passed as a read-only descriptor, as another app would hand it over.
     */
    private fun shared(text: String): ParcelFileDescriptor {
        val file = File.createTempFile("shared", ".mp4").apply { writeText(text) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    @Test
    fun anotherAppCastsAndControlsThroughTheEngine() {
        val callback = Recorder()
        api.registerCallback(callback)
        // Refused while no engine has published a connection.
        assertFalse(api.cast(shared("x"), "video/mp4", "clip.mp4", null))

        publish(true, "")
        host.call("ExpoCastApi", "publishDevices", "[{\"id\":\"tv\"}]")
        assertTrue(api.isConnected)
        assertEquals("Living room", api.deviceName())
        assertEquals("{\"connected\":true}", api.state())
        assertEquals("[{\"id\":\"tv\"}]", api.devices())
        assertEquals("{\"connected\":true}", callback.states.last())
        assertEquals("[{\"id\":\"tv\"}]", callback.devices.last())

        // The shared bytes are copied into a "castapi" directory, and the cast event points at
        // that copy by file URI.
        assertTrue(api.cast(shared("movie bytes"), "video/mp4", "clip.mp4", null))
        val (event, body) = events.last()
        assertEquals(CastApiBridge.EVENT_CAST, event)
        val item = (body!!["items"] as List<*>).single() as Map<*, *>
        val copy = File(android.net.Uri.parse(item["uri"] as String).path!!)
        assertEquals("castapi", copy.parentFile!!.name)
        assertEquals("movie bytes", copy.readText())
        assertEquals("clip.mp4", item["title"])

        assertTrue(api.castUri("http://media.local/b.mp4", "video/mp4", "b.mp4", null))
        val asked = (events.last().second!!["items"] as List<*>)[0] as Map<*, *>
        assertEquals("http://media.local/b.mp4", asked["uri"])
        assertFalse(api.castUri("file:///sdcard/b.mp4", "video/mp4", "b.mp4", null))

        events.clear()
        assertTrue(api.play())
        assertTrue(api.seek(42))
        // 1.5 comes out as 1.0 in the command event, so volume is capped at 1.
        assertTrue(api.setVolume(1.5f))
        assertEquals(
            listOf(mapOf("command" to "play", "value" to null), mapOf("command" to "seek", "value" to 42),
                mapOf("command" to "setVolume", "value" to 1.0)),
            events.map { assertEquals(CastApiBridge.EVENT_COMMAND, it.first); it.second })

        // The engine reports it plays what was asked, so its commands reach the caller.
        publish(true, asked["name"] as String)
        // The engine now plays the asked item's name, so the relay reaches the registered callback
        // and answers "relayed".
        assertEquals("relayed", host.call("ExpoCastApi", "relay", "next"))
        assertEquals(listOf("next"), callback.commands)

        // Destroying the Expo context disconnects the service, and later casts fail.
        host.destroy()
        assertFalse(api.isConnected)
        assertFalse(api.castUri("http://media.local/c.mp4", "video/mp4", "c.mp4", null))
        api.unregisterCallback(callback)
    }

    @Test
    fun relayNeedsTheSessionAndALiveCaller() {
        publish(true, "")
        assertTrue(api.castUri("http://media.local/a.mp4", "video/mp4", "a.mp4", null))
        val name = ((events.last().second!!["items"] as List<*>)[0] as Map<*, *>)["name"] as String
        // Not yet playing what was asked.
        assertEquals(CastApiBridge.NOT_OWNED, host.call("ExpoCastApi", "relay", "pause"))
        publish(true, name)
        // No controller is registered, so the session is released.
        assertEquals(CastApiBridge.OWNER_LOST, host.call("ExpoCastApi", "relay", "pause"))
        assertEquals(CastApiBridge.NOT_OWNED, host.call("ExpoCastApi", "relay", "pause"))
    }

    @Test
    fun onlyTheAttachedEngineDetaches() {
        publish(true, "")
        // Detaching a module that was never attached leaves the connection in place; only the
        // attached module's detach drops it.
        CastApiBridge.detach(CastApiModule())
        assertTrue(api.isConnected)
        assertTrue(api.startDiscovery())
        CastApiBridge.detach(host.module("ExpoCastApi") as CastApiModule)
        assertFalse(api.isConnected)
        assertFalse(api.startDiscovery())
    }
}
