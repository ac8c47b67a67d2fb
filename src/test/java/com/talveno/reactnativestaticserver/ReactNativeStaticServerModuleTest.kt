/*
 * Checks under Robolectric that the module got through its package serves a temporary folder over
 * HTTP: it reports its origin through the promise, gives content types, answers 404 for an absent
 * file and refuses connections after stop. A reflective proxy implements Promise and records each
 * call.
 */
package com.talveno.reactnativestaticserver

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReactNativeStaticServerModuleTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun servesFolderFilesWithTypesAnd404ThenStops() {
        val app = RuntimeEnvironment.getApplication()
        val module = ReactNativeStaticServerPackage()
            .getModule("ReactNativeStaticServer", BridgeReactContext(app)) as ReactNativeStaticServerModule
        val root = tmp.newFolder("www")
        val html = "<h1>hi</h1>".toByteArray()
        // Byte i holds i cut to a byte, so index 300 holds 44 and the body is not all one value.
        val video = ByteArray(70_000) { it.toByte() }
        File(root, "index.html").writeBytes(html)
        File(root, "media").mkdir()
        File(root, "media/clip.mp4").writeBytes(video)

        // Records what the module settles its promise with (resolve or reject, and the arguments).
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            calls += m.name to args.orEmpty().toList()
            null
        } as Promise

        module.start(0, root.path, promise)
        // single() fails unless start settled the promise exactly once before returning.
        assertEquals("resolve", calls.single().first)
        // Paths below are appended to this, so it must hold scheme, host and port.
        val origin = calls.single().second.single() as String

        fun get(path: String) = URL(origin + path).openConnection() as HttpURLConnection
        get("/index.html").run {
            assertEquals(200, responseCode)
            assertEquals("text/html", contentType)
            assertArrayEquals(html, inputStream.readBytes())
        }
        get("/media/clip.mp4").run {
            assertEquals("video/mp4", contentType)
            assertArrayEquals(video, inputStream.readBytes())
        }
        assertEquals(404, get("/missing.json").responseCode)

        module.stop()
        // Connecting after stop must be refused, so the listening socket has to be closed by then.
        assertThrows(ConnectException::class.java) { get("/index.html").responseCode }
    }
}
