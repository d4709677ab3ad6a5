package jetbrains.youtrack.api.webr

import jetbrains.youtrack.core.legacy.transactional
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * Runs the block with the bean container bound to this thread, then restores the previous one.
 */
fun <T> inLocalScope(scope: BeanContainer, block: () -> T): T {
    val oldContainer = WebLocalScope.getContainerDontCreate()
    WebLocalScope.setLocalBeanContainer(scope)
    try {
        return block()
    } finally {
        if (oldContainer != null) {
            WebLocalScope.setLocalBeanContainer(oldContainer)
        } else {
            WebLocalScope.removeLocalBeanContainer()
        }
    }
}

fun <T> transactionalInScope(scope: BeanContainer, block: () -> T): T = inLocalScope(scope) { transactional(block) }
