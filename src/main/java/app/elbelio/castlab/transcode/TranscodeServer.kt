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
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class TranscodeServer(private val context: Context, port: Int) : NanoHTTPD(port) {

    private var source: Uri? = null
    private var height = 0
    private var startMs = 0L
    private var path = ""
    private var stream: JobStream? = null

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
        val body = JobStream()
        body.job = TranscodeJob(context, uri, height, startMs, body::write, body::end)
        stream = body
        body.job?.start()
        return newChunkedResponse(Response.Status.OK, "video/mp2t", body)
    }

    override fun stop() {
        super.stop()
        synchronized(this) {
            stream?.close()
            stream = null
        }
    }

    /**
     * The response body: sink chunks pass through a bounded queue, so a slow client holds the
     * muxer back. NanoHTTPD closes it when the response ends, which cancels the job.
     */
    private class JobStream : InputStream() {
        var job: TranscodeJob? = null
        private val queue = ArrayBlockingQueue<ByteArray>(256)
        @Volatile private var closed = false
        @Volatile private var ended = false
        private var chunk = ByteArray(0)
        private var pos = 0

        // Throwing makes the muxer fail, which ends the job.
        fun write(bytes: ByteArray) {
            while (!queue.offer(bytes, 100, TimeUnit.MILLISECONDS)) {
                if (closed) throw IOException("Client gone")
            }
        }

        fun end() {
            ended = true
        }

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (pos == chunk.size) {
                if (closed) return -1
                // ended is set after the last write, so an empty queue then means all is sent.
                chunk = queue.poll(100, TimeUnit.MILLISECONDS)
                    ?: if (ended && queue.isEmpty()) return -1 else continue
                pos = 0
            }
            val n = minOf(len, chunk.size - pos)
            chunk.copyInto(b, off, pos, pos + n)
            pos += n
            return n
        }

        override fun close() {
            closed = true
            job?.cancel()
        }
    }
}
