/*
 * Wraps a User entity and reads its properties inside a transaction at each access.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.currentTransaction
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.Permission

/**
 * An entity of type User: login, banned, permissions (comma-separated Permission names).
 */
class XdUser(val entity: Entity) {
    companion object {
        fun wrap(entity: Entity) = XdUser(entity)

        /**
         * Gives the first match, or null when no user has this login.
         */
        fun findByLogin(login: String): Entity? = transactional { currentTransaction.find("User", "login", login).first }
    }

    /**
     * Assumes every user has a login: a missing property makes the cast throw.
     */
    val login: String
        get() = transactional { entity.getProperty("login") as String }

    val banned: Boolean
        get() = transactional { entity.getProperty("banned") == true }

    /**
     * Names are matched exactly after splitting on commas, with no trimming, so "READ_ISSUE,
     * ADMIN_READ_APP" holds READ_ISSUE but not ADMIN_READ_APP. Null or empty permissions give
     * false.
     */
    fun hasPermission(permission: Permission): Boolean = transactional {
        (entity.getProperty("permissions") as String?)?.split(',')?.contains(permission.name) == true
    }
}
