// Stand-in for Xodus-DNQ's transient store: runs blocks in the thread's current Xodus transaction,
// else in a new one.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import webr.framework.controller.WebLocalScope

class TransientEntityStore(val persistentStore: PersistentEntityStoreImpl) {
    fun <T> transactional(block: () -> T): T =
            if (persistentStore.currentTransaction != null) block() else persistentStore.computeInTransaction { block() }
}

object DnqUtils {
    fun getTransientStore() = WebLocalScope.getContainer().getBean("transientEntityStore") as TransientEntityStore
}
