package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull

/**
 * True when the current user, or guest when nobody is logged in, holds the operation's permission
 * and is not banned.
 */
fun XdIssue.isAccessible(operation: Operation): Boolean = transactional {
    val user = xdLoggedInUserOrNull ?: XdUser.wrap(security.guest)
    !user.banned && user.hasPermission(operation.permission)
}
