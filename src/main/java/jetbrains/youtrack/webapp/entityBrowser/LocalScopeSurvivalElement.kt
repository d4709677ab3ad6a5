/*
 * Carries a BeanContainer in a coroutine context, so that whenever the coroutine runs on a thread,
 * LocalScope.threadLocal holds that container, and the thread's earlier value is put back when the
 * coroutine leaves it.
 */
package jetbrains.youtrack.webapp.entityBrowser

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import webr.framework.controller.BeanContainer

/**
 * Context element that stores the [BeanContainer] for the coroutine.
 */
internal class LocalScopeSurvivalElement(val container: BeanContainer) : ThreadContextElement<BeanContainer?> {
    override val key: CoroutineContext.Key<LocalScopeSurvivalElement> get() = Key

    /**
     * The coroutine machinery passes the returned previous value back to restoreThreadContext.
     */
    override fun updateThreadContext(context: CoroutineContext): BeanContainer? {
        val oldState = LocalScope.threadLocal.get()
        LocalScope.threadLocal.set(container)
        return oldState
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: BeanContainer?) {
        LocalScope.threadLocal.set(oldState)
    }

    private object Key : CoroutineContext.Key<LocalScopeSurvivalElement>
}
