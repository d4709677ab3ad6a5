package jetbrains.youtrack.core.legacy

import jetbrains.exodus.entitystore.StoreTransaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * Runs the block in the thread's current Xodus transaction, else in a new one.
 */
fun <T> transactional(block: () -> T): T = DnqUtils.getTransientStore().transactional(block)

val currentTransaction: StoreTransaction
    get() = DnqUtils.getTransientStore().persistentStore.currentTransaction!!
