package jetbrains.youtrack.api.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.currentTransaction
import jetbrains.youtrack.core.legacy.transactional

class IssueByIdProvider {
    /**
     * The issue with this readable id, e.g. ABC-12, or null.
     */
    fun getIssueById(id: String): Entity? = transactional { currentTransaction.find("Issue", "id", id).first }
}

val issueByIdProvider = IssueByIdProvider()
