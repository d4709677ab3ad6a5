// Stand-in for the Xodus language helpers: an entity's property by name.
package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(name: String): Comparable<*>? = getProperty(name)
