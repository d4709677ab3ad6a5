// Stand-in for GAP's REST serialization support: the object mapper, the Jackson feature and the
// serialization timeout.
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider
import java.io.FilterOutputStream
import java.io.IOException
import java.util.concurrent.TimeoutException
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext
import org.glassfish.jersey.jackson.JacksonFeature

class ObjectMapperResolver : ContextResolver<ObjectMapper> {
    /**
     * Serializes every property where Jersey's entity filtering names no filter.
     */
    private val mapper = ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setFilterProvider(SimpleFilterProvider().setDefaultFilter(SimpleBeanPropertyFilter.serializeAll()))

    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}

class GapJacksonFeature : Feature {
    override fun configure(context: FeatureContext): Boolean {
        context.register(JacksonFeature::class.java)
        return true
    }
}

/**
 * Cancels writing a response that takes longer than jetbrains.gap.serialization.timeout ms
 * (60000 by default) with an IOException caused by a TimeoutException.
 */
class GAPSerializationCancellationPolicyFeature : Feature {
    override fun configure(context: FeatureContext): Boolean {
        context.register(object : WriterInterceptor {
            override fun aroundWriteTo(ic: WriterInterceptorContext) {
                val timeout = java.lang.Long.getLong("jetbrains.gap.serialization.timeout", 60000)
                val deadline = System.currentTimeMillis() + timeout
                ic.outputStream = object : FilterOutputStream(ic.outputStream) {
                    override fun write(b: ByteArray, off: Int, len: Int) {
                        if (System.currentTimeMillis() > deadline) {
                            throw IOException(TimeoutException("Serialization took more than $timeout ms"))
                        }
                        out.write(b, off, len)
                    }
                }
                ic.proceed()
            }
        })
        return true
    }
}
