package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.transactional

/**
 * An entity of type Issue: id (the readable id, e.g. ABC-12) and summary.
 */
class XdIssue(val entity: Entity) {
    val title: String
        get() = transactional { entity.getProperty("summary") as String? ?: "" }
}
