/*
 * Counters of HTTP sessions created and destroyed, kept as atomics so any thread can increment
 * them.
 */
package jetbrains.youtrack.maintenance.jmx

import java.util.concurrent.atomic.AtomicLong

val sessionsCreated = AtomicLong()
val sessionsDestroyed = AtomicLong()
