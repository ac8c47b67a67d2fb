/*
 * A local HTTP server for the cast receiver. A GET of the configured path runs a TranscodeJob on
 * the configured source and streams what its sink gets as video/mp2t, chunked, until the job ends
 * or the response is closed (client gone, a newer request, stop), which cancels the job. Only one
 * job runs at a time. Any other path answers 404.
 */
package app.elbelio.castlab.transcode

import android.content.Context
import android.net.Uri
import fi.iki.elonen.NanoHTTPD

class TranscodeServer(private val context: Context, port: Int) : NanoHTTPD(port) {

    private var source: Uri? = null
    private var height = 0
    private var startMs = 0L
    private var path = ""
    private var stream: ChunkStream? = null

    /** Starts listening; prepare calls this every time, so a running server is left as it is. */
    override fun start() {
        if (!isAlive) start(SOCKET_READ_TIMEOUT, true)
    }

    /** The next request of [path] transcodes [source]; a stream already running goes on. */
    @Synchronized
    fun configure(source: Uri, height: Int, startMs: Long, path: String) {
        this.source = source
        this.height = height
        this.startMs = startMs
        this.path = path
    }

    @Synchronized
    override fun serve(session: IHTTPSession): Response {
        val uri = source
        if (uri == null || session.uri != path) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
        stream?.close()
        lateinit var job: TranscodeJob
        // Sink chunks queue up to 256 deep, so a slow client holds the muxer back; closing cancels the job.
        val body = ChunkStream(256) { job.cancel() }
        job = TranscodeJob(context, uri, height, startMs, body::write, body::end)
        stream = body
        job.start()
        return newChunkedResponse(Response.Status.OK, "video/mp2t", body)
    }

    override fun stop() {
        super.stop()
        synchronized(this) {
            stream?.close()
            stream = null
        }
    }
}
