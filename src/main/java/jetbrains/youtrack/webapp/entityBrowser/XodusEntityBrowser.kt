/*
 * Ktor module that installs the embedded entity browser except on hosted instances.
 */
package jetbrains.youtrack.webapp.entityBrowser

import io.ktor.application.Application
import jetbrains.charisma.main.ConfigurationUtil

fun Application.main() {
    if (!ConfigurationUtil.isYoutrackHosted) {
        EmbeddedEntityBrowser().setup(this)
    }
}
