/*
 * Provides a Ktor feature that gives each application call a bean container. Installing it adds a
 * phase before the Call phase. That phase's interceptor asks the configured provider for the
 * call's container and runs the rest of the pipeline inside a LocalScopeSurvivalElement coroutine
 * context built from that container. The get method reads a container back from threadLocal on the
 * current thread.
 */
package jetbrains.youtrack.webapp.entityBrowser

import io.ktor.application.Application
import io.ktor.application.ApplicationCall
import io.ktor.application.ApplicationCallPipeline
import io.ktor.application.ApplicationFeature
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelinePhase
import kotlinx.coroutines.withContext
import webr.framework.controller.BeanContainer

class LocalScope private constructor(private val provider: (ApplicationCall) -> BeanContainer) {

    class Configuration {
        /**
         * The configure block must set this through provider(), otherwise install throws when it
         * reads the value.
         */
        lateinit var provider: (ApplicationCall) -> BeanContainer

        fun provider(scopeProvider: (ApplicationCall) -> BeanContainer) {
            this.provider = scopeProvider
        }
    }

    companion object Feature : ApplicationFeature<Application, Configuration, LocalScope> {

        /**
         * This holds the container for the current thread, and get throws IllegalStateException
         * when nothing is stored.
         */
        internal val threadLocal = ThreadLocal<BeanContainer>()

        override val key = AttributeKey<LocalScope>("Local scope")

        fun get(): BeanContainer {
            return threadLocal.get() ?: throw IllegalStateException("local scope is not defined")
        }

        override fun install(pipeline: Application, configure: Configuration.() -> Unit): LocalScope {
            val scopePhase = PipelinePhase("Local scope")
            val configuration = Configuration().apply(configure)
            val feature = LocalScope(configuration.provider)
            // Placing the phase before Call means the container is resolved before the handlers in
            // the Call phase run.
            pipeline.insertPhaseBefore(ApplicationCallPipeline.Call, scopePhase)
            pipeline.intercept(scopePhase) {
                val localScope = feature.provider(context)
                // Running proceed inside withContext keeps the element in the coroutine context
                // for the remaining phases of this call.
                withContext(LocalScopeSurvivalElement(localScope)) {
                    proceed()
                }
            }
            return feature
        }
    }
}
