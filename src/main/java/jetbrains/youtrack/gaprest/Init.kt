/*
 * Brings the application up. It configures log4j once, marks the servlet context as initializing,
 * opens the entity store and adds the root and guest users. It then registers named beans in a
 * Spring context handed to ServiceLocator. initApplication sets the started attribute before
 * SpringInitializer runs, and SpringInitializer sets the finished one afterwards, so a context
 * with only started set is still initializing. ensureInited is synchronized and guarded by
 * ServiceLocator.isInited, so concurrent callers open the store only once. A later call opens it
 * again only when the locator reports that it is not inited.
 */
package jetbrains.youtrack.gaprest

import java.util.concurrent.atomic.AtomicBoolean
import javax.servlet.ServletContext
import jetbrains.charisma.main.YouTrackInit
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.TransientEntityStore
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.filters.JerseyFiltersContainer
import jetbrains.youtrack.gaprest.mappers.MappersContainer
import jetbrains.youtrack.gaprest.resources.BulkUpdateResource
import jetbrains.youtrack.gaprest.resources.IssueResource
import jetbrains.youtrack.gaprest.util.RestResourcesContainer
import jetbrains.gap.resource.pojo.ObjectMapperResolver
import mu.KLogging
import org.apache.log4j.LogManager
import org.apache.log4j.PropertyConfigurator
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.springframework.context.support.GenericApplicationContext
import webr.framework.controller.BaseApplication

/**
 * Set on the first call and never reset, so configuration is tried at most once, even under
 * concurrent calls.
 */
private val initLoggingStarted = AtomicBoolean()

/**
 * Configures log4j from log4j.properties once, unless it is configured already.
 */
fun startInitLogging() {
    // compareAndSet comes first, so a second call does nothing, even when the first one found
    // appenders and skipped configuring. Appenders already on the root logger mean log4j was set
    // up elsewhere, and it is left as it is.
    if (initLoggingStarted.compareAndSet(false, true) && !LogManager.getRootLogger().allAppenders.hasMoreElements()) {
        PropertyConfigurator.configure(SpringInitializer::class.java.getResource("/log4j.properties"))
    }
}

fun initApplication(servletContext: ServletContext) {
    YouTrackInit.startInit(servletContext)
    // The started mark is set first, so it stays in place and shows an unfinished init if
    // ensureInited throws.
    SpringInitializer.ensureInited(servletContext)
}

class GapInit {
    operator fun invoke(config: ResourceConfig) {
        // RESPONSE_SET_STATUS_OVER_SEND_ERROR makes Jersey set the status instead of calling
        // sendError, so the container does not replace the error body with its own page.
        config.applicationName = "gap"
        config.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true)
    }
}

object SpringInitializer : KLogging() {

    /**
     * Uses the servlet context that BaseApplication holds; with a null context it still
     * initializes but marks nothing.
     */
    fun ensureInited() = ensureInited(BaseApplication.getServletContext())

    /**
     * Once per application: opens the store at youtrack.database.location, creates the beans and
     * the users root and guest when absent. Marks the context's init finished.
     */
    @Synchronized
    fun ensureInited(ctx: ServletContext?) {
        // Checked under the object's lock, so two threads racing here initialize only once, and
        // the second one only marks its context.
        if (!ServiceLocator.isInited()) {
            // Defaults to .webapp/db under the user's home directory.
            val location = System.getProperty("youtrack.database.location", System.getProperty("user.home") + "/.webapp/db")
            val store = PersistentEntityStores.newInstance(location)
            logger.info { "Database at $location opened" }
            // root gets every Permission joined by commas, e.g. ADMIN_READ_APP,READ_ISSUE, and
            // guest gets only READ_ISSUE. Users that already exist are not updated, so a new
            // constant reaches only newly created databases.
            val users = mapOf("root" to Permission.values().joinToString(",") { it.name }, "guest" to Permission.READ_ISSUE.name)
            // Both users are handled in one transaction, and an existing login keeps the
            // permissions it has stored.
            store.executeInTransaction { txn ->
                users.forEach { (login, permissions) ->
                    if (txn.find("User", "login", login).isEmpty) {
                        txn.newEntity("User").apply {
                            setProperty("login", login)
                            setProperty("permissions", permissions)
                        }
                        logger.info { "User $login created" }
                    }
                }
            }
            val context = GenericApplicationContext()
            // Registered as ready singletons under fixed names that are fetched with
            // ServiceLocator.getBean, e.g. persistentEntityStore; renaming one breaks those
            // lookups.
            mapOf("persistentEntityStore" to store,
                    "transientEntityStore" to TransientEntityStore(store),
                    "gapInit" to GapInit(),
                    "objectMapperResolver" to ObjectMapperResolver(),
                    "resourcesContainer" to RestResourcesContainer(listOf(IssueResource::class.java), emptyList()),
                    "jerseyRestFiltersContainer" to JerseyFiltersContainer(),
                    "mappersContainer" to MappersContainer(),
                    "bulkUpdateResource" to BulkUpdateResource()).forEach(context.beanFactory::registerSingleton)
            // A GenericApplicationContext serves getBean only after refresh, so refresh must come
            // before the context is handed to ServiceLocator.
            context.refresh()
            ServiceLocator.setContext(context)
            logger.info { "Application initialized, users ${users.keys} present" }
        }
        // Runs on every call, including when already inited, so each context that calls in gets
        // its finished mark.
        ctx?.let(YouTrackInit::finishInit)
    }
}
