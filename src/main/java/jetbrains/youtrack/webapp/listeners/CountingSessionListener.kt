/*
 * Counts HTTP session creations and destructions in the shared sessionsCreated and
 * sessionsDestroyed counters. A destruction is counted only while the weakly held container
 * captured at creation is still alive, with that container installed as the thread's local bean
 * container meanwhile.
 */
package jetbrains.youtrack.webapp.listeners

import java.lang.ref.WeakReference

import javax.servlet.http.HttpSessionEvent
import javax.servlet.http.HttpSessionListener

import jetbrains.youtrack.maintenance.jmx.sessionsCreated
import jetbrains.youtrack.maintenance.jmx.sessionsDestroyed

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

class CountingSessionListener : HttpSessionListener {
    /**
     * Weak, so this listener does not keep the container reachable; while null or cleared,
     * destructions go uncounted.
     */
    var container : WeakReference<BeanContainer>? = null

    override fun sessionDestroyed(se: HttpSessionEvent?) {
        val container = this.container
        if (container != null) {
            val beanContainer = container.get()
            if(beanContainer != null) {
                // Saved so the finally block restores the thread's prior container, or removes the
                // installed one if there was none.
                val oldContainer = WebLocalScope.getContainerDontCreate()
                try {
                    try {
                        WebLocalScope.setLocalBeanContainer(beanContainer)
                        sessionsDestroyed.incrementAndGet()
                    } catch (e: IllegalStateException) {
                        // ignored
                    }

                } finally {
                    if (oldContainer != null) {
                        WebLocalScope.setLocalBeanContainer(oldContainer)
                    } else {
                        WebLocalScope.removeLocalBeanContainer()
                    }
                }
            }
        }
    }

    override fun sessionCreated(se: HttpSessionEvent?) {
        // Re-captured whenever the weak referent has been collected.
        if (container?.get() == null) {
            container = WeakReference(WebLocalScope.getContainer())
        }
        sessionsCreated.incrementAndGet()
    }
}
