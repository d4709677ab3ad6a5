/*
 * Gives the embedded browser one persistent entity store, taken from the local scope's
 * "persistentEntityStore" bean, and makes it read-only unless a system property says otherwise.
 */
package jetbrains.youtrack.webapp.entityBrowser

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.xodus.browser.web.EmbeddableWebApplication
import jetbrains.youtrack.api.webr.inLocalScope

class EmbeddedEntityBrowserWebApplication : EmbeddableWebApplication({
    val scope = LocalScope.get()
    inLocalScope(scope) {
        listOf(scope.getBean("persistentEntityStore") as
                PersistentEntityStoreImpl)
    }
}) {
    override fun PersistentEntityStoreImpl.isForcedlyReadonly(): Boolean {
        // The default is "true", and toBoolean is true only for "true" ignoring case, so values
        // such as "false" or "yes" both allow writes.
        val property = System.getProperty("youtrack.entity.browser.forcedReadonly", "true")
        return property == null || property.toBoolean()
    }
}
