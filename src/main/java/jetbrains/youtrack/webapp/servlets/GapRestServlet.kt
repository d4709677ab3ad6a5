/*
 * Hosts a Jersey REST application inside a servlet, with all request handling passed to one
 * WebComponent that every instance shares through the companion object. On init, the servlet
 * places its own ServletContext into BaseApplication and the log4j MDC, runs application
 * initialization, then forces the lazy component to build, and restores the earlier context and
 * MDC keys afterwards. Building the component pulls beans from ServiceLocator and lets gapInit
 * configure the shared ResourceConfig first. It then registers features, resources, filters,
 * mappers and serialization providers before wrapping the config. service forwards every request
 * to that component, so a request arriving before init would trigger the build itself.
 */
package jetbrains.youtrack.webapp.servlets

import java.net.URI
import java.util.Collections
import java.util.Enumeration

import javax.servlet.FilterConfig
import javax.servlet.ServletConfig
import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.mps.webr.rpc.rest.provider.misc.EmptyServletContext
import jetbrains.youtrack.gaprest.initApplication
import jetbrains.youtrack.gaprest.startInitLogging

import jetbrains.gap.resource.pojo.GAPSerializationCancellationPolicyFeature
import jetbrains.gap.resource.pojo.GapJacksonFeature
import jetbrains.gap.resource.pojo.ObjectMapperResolver
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.GapInit
import jetbrains.youtrack.gaprest.filters.JerseyFiltersContainer
import jetbrains.youtrack.gaprest.filters.ReadonlyTransactionUpdaterFilter
import jetbrains.youtrack.gaprest.mappers.MappersContainer
import jetbrains.youtrack.gaprest.resources.BulkUpdateResource
import jetbrains.youtrack.gaprest.util.RestResourcesContainer

import org.apache.log4j.MDC
import org.glassfish.jersey.internal.util.collection.Value
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.message.filtering.EntityFilteringFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.glassfish.jersey.servlet.ServletContainer
import org.glassfish.jersey.servlet.WebComponent
import org.glassfish.jersey.servlet.WebConfig
import org.glassfish.jersey.servlet.WebConfig.ConfigType

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

open class GapRestServlet : ServletContainer() {
    companion object {
        val sharedResourceConfig = ResourceConfig()
        /**
         * SYNCHRONIZED lazy makes the bean lookups and registrations run exactly once, even if
         * init and a first request race; whichever touches component first pays the build cost.
         */
        private val component by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val config = sharedResourceConfig

            val gapInit = ServiceLocator.getBean("gapInit") as GapInit
            // gapInit runs before any registration below, so whatever it adds to the config is in
            // place first.
            gapInit(config)

            val resolver = ServiceLocator.getBean("objectMapperResolver") as ObjectMapperResolver

            val resources = ServiceLocator.getBean("resourcesContainer") as RestResourcesContainer
            val restFiltersContainer = ServiceLocator.getBean("jerseyRestFiltersContainer") as JerseyFiltersContainer
            val mappersContainer = ServiceLocator.getBean("mappersContainer") as MappersContainer

            config.register(MultiPartFeature::class.java)
            // Disables Jersey's generated WADL description for this application.
            config.addProperties(mapOf(ServerProperties.WADL_FEATURE_DISABLE to true))

            for (r in resources.getResources()) {
                config.register(r)
            }
            // Both resource lists are registered, but only the main list from getResources is
            // handed to the bulk update resource below.
            for (r in resources.getAdditionalResources()) {
                config.register(r)
            }

            val bulk = ServiceLocator.getBean("bulkUpdateResource") as BulkUpdateResource
            bulk.init(resources.getResources())

            // The ?. skips registration when a filter container returns null; the mappers list
            // below is used without such a check.
            restFiltersContainer.getRequestFilters()?.forEach(config::register)
            restFiltersContainer.getResponseFilters()?.forEach(config::register)
            mappersContainer.getMappers().forEach(config::register)
            config.register(ReadonlyTransactionUpdaterFilter())
            config.register(resolver)
            config.register(GapJacksonFeature::class.java)
            // to enable timeout logging set jetbrains.gap.serialization.timeout.enable = true
            if (java.lang.Boolean.getBoolean("jetbrains.gap.serialization.timeout.enable")) {
                config.register(GAPSerializationCancellationPolicyFeature::class.java)
            }
            config.register(EntityFilteringFeature::class.java)
            // The component is built with RestWebConfig rather than this servlet's own config, so
            // it does not depend on which servlet instance first triggered it.
            WebComponent(RestWebConfig, sharedResourceConfig)
        }
    }

    /**
     * Reads init parameters and the name from BaseApplication's current context, falling back to
     * an EmptyServletContext when none is set.
     */
    private object RestWebConfig: WebConfig {
        override fun getServletConfig(): ServletConfig {
            return RestServletConfig
        }

        override fun getFilterConfig(): FilterConfig? {
            return null
        }

        override fun getServletContext(): ServletContext {
            return BaseApplication.getServletContext() ?: EmptyServletContext()
        }

        override fun getInitParameter(param: String): String {
            return servletContext.getInitParameter(param)
        }

        override fun getInitParameterNames(): Enumeration<*> {
            return servletContext.initParameterNames
        }

        override fun getName(): String {
            return servletContext.servletContextName
        }

        override fun getConfigType(): ConfigType {
            return ConfigType.ServletConfig
        }
    }

    /**
     * Reports a fixed servlet name and no init parameters; unlike RestWebConfig, its servlet
     * context comes straight from BaseApplication with no fallback.
     */
    private object RestServletConfig : ServletConfig {
        override fun getServletName(): String {
            return "gapRestServlet"
        }

        override fun getServletContext(): ServletContext {
            return BaseApplication.getServletContext()
        }

        override fun getInitParameter(name: String): String? {
            return null
        }

        override fun getInitParameterNames(): Enumeration<String> {
            return Collections.emptyEnumeration<String>()
        }
    }

    override fun service(baseUri: URI, requestUri: URI, request: HttpServletRequest, response: HttpServletResponse): Value<Int> {
        return component.service(baseUri, requestUri, request, response)
    }

    override fun init() {
        startInitLogging()
        // The earlier context is kept so the finally block can put it back whether init succeeds
        // or throws.
        val oldContext = BaseApplication.getServletContext()
        val servletContext = getServletContext()
        BaseApplication.setServletContext(servletContext)
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servletContext)
        MDC.put("domain", servletContext.getInitParameter("domain"))
        // An empty requestId marks log lines written during startup, which belong to no request.
        MDC.put("requestId", "")
        try {
            initApplication(servletContext)
            // The context is cleared before the component is forced, so if construction reads its
            // config, RestWebConfig sees no application context and falls back to
            // EmptyServletContext.
            BaseApplication.setServletContext(null)
            // A bare reference forces the lazy component to build during init instead of on the
            // first request.
            component
        } finally {
            BaseApplication.setServletContext(oldContext)
            MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
            MDC.remove("domain")
            MDC.remove("requestId")
        }
    }
}
