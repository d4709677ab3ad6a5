/*
 * Gives settings read from system properties at each access, and resolves a bearer Authorization
 * header to a user by way of its login.
 */
package jetbrains.charisma.persistent

import com.intellij.hub.auth.BearerTokens
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull

class RestSettings {
    /**
     * The host[:port] authorities that CORS requests may come from; null allows all.
     */
    val allAllowedOrigins: List<String>?
        get() = System.getProperty("youtrack.allowedOrigins")?.split(',')?.map(String::trim)?.filter(String::isNotEmpty)
}

val restSettings = RestSettings()

class NotificationsConfig {
    // Trailing slashes are removed, e.g. host/app// becomes host/app, so a path can be added after
    // one slash.
    val baseUrl: String?
        get() = System.getProperty("youtrack.baseUrl")?.trimEnd('/')
}

val xdNotificationsConfig = NotificationsConfig()

/**
 * The header is turned into a login by BearerTokens, and the login into a User entity; an unknown
 * token or an unknown login gives null.
 */
class HubUuidResolver {
    fun resolveUserByAuthHeader(authHeader: String?): XdUser? =
            BearerTokens.resolveLogin(authHeader)?.let(XdUser::findByLogin)?.let(XdUser::wrap)
}

val hubUuidResolver = HubUuidResolver()

val loggedInUserOrNull: XdUser?
    get() = xdLoggedInUserOrNull
