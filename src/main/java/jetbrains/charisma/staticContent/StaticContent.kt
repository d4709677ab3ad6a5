package jetbrains.charisma.staticContent

import java.nio.charset.StandardCharsets
import javax.servlet.AsyncContext
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletRequestWrapper
import jetbrains.youtrack.webapp.servlets.AsyncByteWriteListener

/**
 * A part of a page: its elements are written when the path condition gives neither null nor false.
 */
class ContentItem<T>(val pathCondition: (T) -> Any?, val elements: List<(T) -> String>)

class ContentItemBuilder<T> {
    private var pathCondition: (T) -> Any? = { true }
    private val elements = ArrayList<(T) -> String>()

    fun pathCondition(condition: (T) -> Any?) {
        pathCondition = condition
    }

    fun element(element: (T) -> String) {
        elements += element
    }

    fun String.encodeXML(): String = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")

    fun build() = ContentItem(pathCondition, elements)
}

class StaticContentBuilder {
    val items = ArrayList<ContentItem<*>>()

    fun <T> context(build: ContentItemBuilder<T>.() -> Unit) {
        items += ContentItemBuilder<T>().apply(build).build()
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> staticContent(build: StaticContentBuilder.() -> Unit): Array<ContentItem<T>> =
        StaticContentBuilder().apply(build).items.toTypedArray() as Array<ContentItem<T>>

/**
 * Writes the content, evaluated for this writer, then completes the async context.
 */
open class StaticContentWriter<T>(private val async: AsyncContext,
                                  private val out: ServletOutputStream,
                                  private val contents: Array<ContentItem<T>>) : WriteListener {

    /**
     * The async context's request, with the context path it has now: the container clears it
     * once the dispatch has left the context, before the elements are written.
     */
    val request: HttpServletRequest = object : HttpServletRequestWrapper(async.request as HttpServletRequest) {
        private val contextPath = super.getContextPath()

        override fun getContextPath() = contextPath
    }

    private val writer by lazy {
        @Suppress("UNCHECKED_CAST") val context = this as T
        val page = contents.filter { it.pathCondition(context).let { c -> c != null && c != false } }
                .joinToString("") { item -> item.elements.joinToString("") { it(context) } }
        AsyncByteWriteListener(async, out, page.toByteArray(StandardCharsets.UTF_8))
    }

    override fun onWritePossible() = writer.onWritePossible()

    override fun onError(t: Throwable) = writer.onError(t)
}
