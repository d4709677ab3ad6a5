/*
 * Gives a per-user view whose flag is read again from the User entity, inside a transaction, each
 * time it is asked for.
 */
package jetbrains.charisma.service

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser

class DisplayUserProfile(private val user: XdUser) {
    /**
     * True only when the property is stored as Boolean true; an absent property or any other value
     * gives false.
     */
    val isShowExperimentalIssueList: Boolean
        get() = transactional { user.entity.getProperty("showExperimentalIssueList") == true }
}

class UserProfileService {
    fun getDisplayUserProfile(user: XdUser) = DisplayUserProfile(user)
}

val userProfileService = UserProfileService()
