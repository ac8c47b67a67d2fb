/*
 * Exposes a JavaScript module named ExpoTranscode that keeps at most one TranscodeServer on a
 * fixed port. The server is created lazily and reused across prepare calls. Each prepare call
 * starts it, configures it with the source, height, start offset and a fresh path, and returns the
 * port and path. Both stop and module destruction stop the server and drop it.
 */
package app.elbelio.castlab.transcode

import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Prepare transcode server
 * prepare(sourceUrl, height, startMs) -> { port, path }
 */
class TranscodeModule : Module() {

    companion object {
        const val PORT = 9127
    }

    private var server: TranscodeServer? = null

    override fun definition() = ModuleDefinition {

        Name("ExpoTranscode")

        Function(
            "prepare",
        ) { sourceUrl: String, height: Int, startMs: Double ->
            val context = appContext.reactContext ?: throw Exception("No React context")

            val current = server ?: TranscodeServer(
                context.applicationContext, PORT
            ).also { server = it }

            val path = "/stream-${System.currentTimeMillis()}.ts"

            current.start()
            // startMs is truncated from a Double, so 1500.9 becomes 1500.
            current.configure(Uri.parse(sourceUrl), height, startMs.toLong(), path)

            mapOf("port" to PORT, "path" to path)
        }

        Function(
            "stop",
        ) { ->
            server?.stop()
            server = null
        }

        OnDestroy {
            server?.stop()
            server = null
        }
    }
}
