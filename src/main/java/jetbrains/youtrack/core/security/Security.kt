/*
 * Defines the permissions and the operation that needs one, and finds the current user from the
 * login stored in the HTTP session.
 */
package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import webr.framework.controller.BaseApplication

enum class Permission { ADMIN_READ_APP, READ_ISSUE }

enum class Operation(val permission: Permission) { READ(Permission.READ_ISSUE) }

class Security {
    /**
     * Looked up at every access; it throws IllegalStateException when no user has the login guest.
     */
    val guest: Entity
        get() = XdUser.findByLogin("guest") ?: throw IllegalStateException("There is no guest user")
}

val security = Security()

/**
 * The session attribute that holds the logged-in user's login.
 */
const val LOGIN_SESSION_ATTRIBUTE = "jetbrains.youtrack.core.security.login"

/**
 * getSession(false) never creates a session just by asking. No request, no session, no attribute
 * or an unknown login all give null.
 */
val loggedInUserOrNull: Entity?
    get() = (BaseApplication.getRequest()?.getSession(false)?.getAttribute(LOGIN_SESSION_ATTRIBUTE) as String?)
            ?.let(XdUser::findByLogin)

val xdLoggedInUserOrNull: XdUser?
    get() = loggedInUserOrNull?.let(XdUser::wrap)
