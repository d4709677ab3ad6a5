/*
 * Runs the Xodus entity browser as a Ktor server under /entityBro and serves the auth-aware index
 * page. Each call's bean container is read from a servlet request attribute and passed to
 * LocalScope, where the index page and the web application look it up.
 */
package jetbrains.youtrack.webapp.entityBrowser

import io.ktor.application.Application
import io.ktor.application.install
import io.ktor.features.DefaultHeaders
import io.ktor.server.engine.EngineAPI
import io.ktor.server.servlet.ServletApplicationRequest
import jetbrains.xodus.browser.web.HttpServer
import jetbrains.youtrack.webapp.filters.EntityBrowserSecurityFilter
import webr.framework.controller.BeanContainer

class EmbeddedEntityBrowser : HttpServer(EmbeddedEntityBrowserWebApplication(), "/entityBro") {

    /**
     * This is built once at construction, so webAppContext must be assigned before the first
     * instance is created or the lateinit access throws.
     */
    private val indexHtml = AuthAwareIndexHtml(webAppContext + appContext)

    override fun getIndexHtml(): AuthAwareIndexHtml {
        return indexHtml
    }

    @Suppress("SpellCheckingInspection") @EngineAPI
    override fun Application.installAdditionalFeatures() {
        install(DefaultHeaders) {
            header("Server", "xodus-entity-browser")
        }
        install(LocalScope.Feature) {
            provider { applicationCall ->
                val request = applicationCall.request as ServletApplicationRequest

                // This throws if the call is not servlet-backed or the attribute keyed by
                // LOCAL_BEAN_CONTAINER is missing.
                request.servletRequest.getAttribute(EntityBrowserSecurityFilter.LOCAL_BEAN_CONTAINER) as BeanContainer
            }
        }
    }

    companion object {
        @Volatile
        lateinit var webAppContext: String
    }
}
