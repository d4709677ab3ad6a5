/*
 * Holds the primary and the additional resource classes and hands both lists out as given.
 */
package jetbrains.youtrack.gaprest.util

class RestResourcesContainer(private val resources: List<Class<*>>, private val additionalResources: List<Class<*>>) {
    fun getResources() = resources

    fun getAdditionalResources() = additionalResources
}
