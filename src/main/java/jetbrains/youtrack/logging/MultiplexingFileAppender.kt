/*
 * A log4j appender that splits events into one file per domain. Each instance keeps one open
 * writer per domain, created in append mode at the domain's first event. Every instance adds
 * itself to a shared list, so stop can close a domain's file in all of them. close takes the
 * instance off the list and closes its writers.
 */
package jetbrains.youtrack.logging

import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Layout
import org.apache.log4j.spi.LoggingEvent

/**
 * Writes the events of each domain (the MDC key "domain", else "local") to Directory/<domain>.log.
 */
class MultiplexingFileAppender : AppenderSkeleton() {
    companion object {
        /**
         * Copy-on-write, so stop can iterate over the list while appenders are added or closed on
         * other threads.
         */
        private val appenders = CopyOnWriteArrayList<MultiplexingFileAppender>()

        /**
         * Closes the domain's file in every appender; a later event opens it again.
         */
        fun stop(domain: String) = appenders.forEach { synchronized(it) { it.writers.remove(domain)?.close() } }
    }

    /**
     * A relative path resolves against the working directory; a change only affects domains whose
     * file has not been opened yet.
     */
    var directory = "logs"
    private val writers = ConcurrentHashMap<String, Writer>()

    init {
        appenders += this
    }

    override fun append(event: LoggingEvent) {
        val domain = event.getMDC("domain") as String? ?: "local"
        // The file is opened once per domain and then reused; append mode keeps earlier lines
        // across restarts.
        val writer = writers.getOrPut(domain) {
            File(directory).mkdirs()
            FileWriter(File(directory, "$domain.log"), true)
        }
        writer.write(layout.format(event))
        // When the layout leaves out the stack trace, its lines are written here, each followed by
        // the line separator.
        if (layout.ignoresThrowable()) {
            event.throwableStrRep?.forEach { writer.write(it + Layout.LINE_SEP) }
        }
        // Flushed after every event, so lines reach the file without waiting for close.
        writer.flush()
    }

    /**
     * Synchronized on the instance, the same lock that stop takes, so the two do not close the
     * same writer at the same time.
     */
    @Synchronized
    override fun close() {
        closed = true
        appenders -= this
        writers.values.forEach(Writer::close)
        writers.clear()
    }

    override fun requiresLayout() = true
}
