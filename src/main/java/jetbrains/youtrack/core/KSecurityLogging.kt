/*
 * Gives subclasses a second logger, named jetbrains.youtrack.security, next to their own class
 * logger.
 */
package jetbrains.youtrack.core

import mu.KLogging
import mu.KotlinLogging

open class KSecurityLogging : KLogging() {
    val securityLogger = KotlinLogging.logger("jetbrains.youtrack.security")
}
