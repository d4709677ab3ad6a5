// Stand-in for Xodus-DNQ's toXd: wraps a persistent entity in the requested entity class.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity

inline fun <reified T : Any> Entity.toXd(): T = T::class.java.getConstructor(Entity::class.java).newInstance(this)
