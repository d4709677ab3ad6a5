/*
 * Writes a byte array to a non-blocking servlet output stream in chunks of at most 8192 bytes. It
 * resumes where it stopped each time the container reports the stream ready, and completes the
 * async context at the end or on error.
 */
package jetbrains.youtrack.webapp.servlets

import javax.servlet.AsyncContext
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener
import mu.KLogging

/**
 * Writes the bytes while the stream is ready, then completes the async context.
 */
class AsyncByteWriteListener(private val context: AsyncContext,
                             private val out: ServletOutputStream,
                             private val bytes: ByteArray) : WriteListener {
    companion object : KLogging()

    /**
     * Counts the bytes already written; it is kept between calls because the container calls
     * onWritePossible again once the stream is ready.
     */
    private var offset = 0

    override fun onWritePossible() {
        // Stops when isReady is false; the container then calls again, and writing resumes at
        // offset.
        while (out.isReady) {
            // Completion happens on a later pass with the stream ready. For example, 20000 bytes
            // go out as 8192, 8192 and 3616, and only then is the context completed.
            if (offset == bytes.size) {
                context.complete()
                return
            }
            val length = minOf(8192, bytes.size - offset)
            out.write(bytes, offset, length)
            offset += length
        }
    }

    override fun onError(t: Throwable) {
        logger.warn(t) { "Failed to write the response" }
        // The context is completed after a failure too, so the request is not left open.
        context.complete()
    }
}
