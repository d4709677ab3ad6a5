/*
 * Holds the application-wide objects the web layer reads: a hosted flag, init markers kept as
 * servlet-context attributes, a shutdown step, the session login, the current principal and the
 * build's release date. YouTrackInit's attributes are only tested for presence, so any non-null
 * value marks a stage. YouTrackShutdown removes both attributes, so both context checks read false
 * until init runs again. It then closes the store, but only while the service locator reports
 * itself inited.
 */
package jetbrains.charisma.main

import java.time.Instant
import java.util.Properties
import javax.servlet.ServletContext
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.LOGIN_SESSION_ATTRIBUTE
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import mu.KLogging
import webr.framework.controller.BaseApplication

object ConfigurationUtil {
    /**
     * Read from the system property at every access, so a change takes effect at once; an absent
     * value, or anything but "true" in any case, gives false.
     */
    val isYoutrackHosted: Boolean
        get() = java.lang.Boolean.getBoolean("youtrack.hosted")
}

object YouTrackInit {
    const val STARTED = "jetbrains.youtrack.initialization.started"
    const val FINISHED = "jetbrains.youtrack.initialization.finished"

    fun startInit(ctx: ServletContext) = ctx.setAttribute(STARTED, Any())

    fun finishInit(ctx: ServletContext) = ctx.setAttribute(FINISHED, Any())

    fun isInitStarted(ctx: ServletContext) = ctx.getAttribute(STARTED) != null

    fun isInitFinished(ctx: ServletContext) = ctx.getAttribute(FINISHED) != null

    /**
     * Answers from the service locator's state, not from a context attribute, so it can disagree
     * with the overload that takes a context.
     */
    fun isInitFinished() = ServiceLocator.isInited()
}

object YouTrackShutdown : KLogging() {
    fun shutdown() {
        // With no servlet context, no attributes are removed, but the store is still closed below.
        BaseApplication.getServletContext()?.let {
            it.removeAttribute(YouTrackInit.FINISHED)
            it.removeAttribute(YouTrackInit.STARTED)
        }
        if (ServiceLocator.isInited()) {
            // Looked up under the same bean name that SpringInitializer registers the store with.
            val store = ServiceLocator.getBean("persistentEntityStore") as PersistentEntityStore
            store.close()
            logger.info { "Database at ${store.location} closed" }
        }
    }
}

class SecurityNavigator {
    fun login(user: Entity, remember: Boolean) {
        // Only the login string is kept in the session; loggedInUserOrNull later looks the user up
        // again by it.
        BaseApplication.setSessionField(LOGIN_SESSION_ATTRIBUTE, XdUser.wrap(user).login)
    }
}

val securityNavigator = SecurityNavigator()

class CharismaPrincipalManagerImpl {
    companion object {
        const val FALLBACK_LOGIN_ATTRIBUTE_NAME = "jetbrains.charisma.main.fallbackLogin"
    }

    // The logged-in user's login comes first. When nobody is logged in, the request attribute is
    // used, and the result is null when there is no request or no such attribute.
    fun getPrincipal(): String? = xdLoggedInUserOrNull?.login
            ?: BaseApplication.getRequest()?.getAttribute(FALLBACK_LOGIN_ATTRIBUTE_NAME) as String?
}

val principalManager = CharismaPrincipalManagerImpl()

/**
 * This build's date and version, written into release.properties when the build runs.
 */
class ApplicationReleaseDateManager {
    val release = Properties().apply {
        // If release.properties is missing, construction fails with a NullPointerException, and so
        // does the top-level value below that builds this object.
        ApplicationReleaseDateManager::class.java.getResourceAsStream("/release.properties")!!.use(::load)
    }

    // releaseDate must be an ISO-8601 instant in UTC with a trailing Z; it is kept as milliseconds
    // since the epoch.
    private val releaseDate = Instant.parse(release.getProperty("releaseDate")).toEpochMilli()

    fun getReleaseDate() = releaseDate
}

val applicationReleaseDateManager = ApplicationReleaseDateManager()
