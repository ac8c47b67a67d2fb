package app.elbelio.castlab.transcode

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An HTTP response body fed chunk by chunk from another thread. [write] waits while [capacity] chunks
 * are queued, so a slow client holds the writer back, and throws once the body is closed; after
 * [end], the reader gets -1 when the queue is drained. NanoHTTPD closes the body when the response
 * ends, which runs [onClose].
 */
class ChunkStream(capacity: Int = Int.MAX_VALUE, private val onClose: () -> Unit = {}) : InputStream() {
    private val queue = LinkedBlockingQueue<ByteArray>(capacity)
    @Volatile private var closed = false
    @Volatile private var ended = false
    private var chunk = ByteArray(0)
    private var pos = 0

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
        onClose()
    }
}
