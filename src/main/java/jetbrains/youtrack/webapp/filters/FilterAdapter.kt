package jetbrains.youtrack.webapp.filters

import java.io.IOException
import java.util.concurrent.TimeoutException
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import mu.KLogging
import org.glassfish.jersey.server.internal.process.MappableException

abstract class FilterAdapter : KLogging(), Filter {

    companion object : KLogging()

    override fun destroy() {
        //do nothing
    }

    override fun init(filterConfig: FilterConfig) {
        //do nothing
    }

    override fun doFilter(request: ServletRequest?, response: ServletResponse?, chain: FilterChain?) {
        try {
            doFilter(request as HttpServletRequest, response as HttpServletResponse, chain!!)
        } catch (e: MappableException) {
            val request = request as HttpServletRequest
            logger.warn("${request.method} ${request.requestURI} requested by ${request.getHeader("User-Agent")} produce ${e.message}")
            ((e.cause as? IOException)?.cause as? TimeoutException)?.let {
                logger.warn { it.message }
            } ?: throw e
        }
    }

    abstract fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain)
}
