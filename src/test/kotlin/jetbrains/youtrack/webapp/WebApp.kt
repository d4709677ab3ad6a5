/*
 * Starts the web application in Jetty when the WebApp object is first used and gives the tests a
 * client for it, access to its database, property and fake-object helpers, and a log appender. The
 * object's initializers run in order. First, server sets the database, base URL and token
 * properties and attaches LogCapture before start(). Next, port is read from the started
 * connector. Finally, init adds two issues. get sends each request and, given a Browser, carries
 * its JSESSIONID cookie both ways; Browser.session() turns that cookie back into the server's
 * HttpSession.
 */
package jetbrains.youtrack.webapp

import java.lang.reflect.Proxy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.servlet.http.HttpSession
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.StoreTransaction
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Logger
import org.apache.log4j.spi.LoggingEvent
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.webapp.WebAppContext

/**
 * The web application of src/main/webapp in embedded Jetty at /tracker, started once per JVM on a
 * free port with a fresh database holding the issues ABC-1 and ABC-2.
 */
object WebApp {
    const val ROOT_TOKEN = "root-token"
    const val GUEST_TOKEN = "guest-token"

    val context = WebAppContext("src/main/webapp", "/tracker")
    private val server = Server().apply {
        // Each run gets a new temporary folder of its own for the database.
        System.setProperty("youtrack.database.location", Files.createTempDirectory("db").toString())
        System.setProperty("youtrack.baseUrl", "http://tracker.test")
        System.setProperty("youtrack.auth.tokens", "$ROOT_TOKEN=root,$GUEST_TOKEN=guest")
        Logger.getRootLogger().addAppender(LogCapture)
        // With no port set, the connector binds a free one, which is read back below.
        addConnector(ServerConnector(this))
        handler = context
        start()
    }
    /**
     * localPort is known only once start() has run, so this must come after server.
     */
    private val port = (server.connectors[0] as ServerConnector).localPort
    private val client = HttpClient.newHttpClient()

    init {
        get("/robots.txt")
        transaction { txn ->
            listOf("ABC-1" to "Crash <on> start & exit", "ABC-2" to "Second").forEach { (id, summary) ->
                txn.newEntity("Issue").apply { setProperty("id", id); setProperty("summary", summary) }
            }
        }
    }

    val store get() = ServiceLocator.getBean("persistentEntityStore") as PersistentEntityStoreImpl

    fun transaction(block: (StoreTransaction) -> Unit) = store.executeInTransaction(block)

    /**
     * first!! throws when no User has that login.
     */
    fun setUser(login: String, property: String, value: Comparable<*>) = transaction {
        it.find("User", "login", login).first!!.setProperty(property, value)
    }

    fun get(path: String, vararg headers: String, method: String = "GET", browser: Browser? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI("http://localhost:$port/tracker$path")).method(method, HttpRequest.BodyPublishers.noBody())
        // builder.headers rejects an empty or odd-length array, hence the check.
        if (headers.isNotEmpty()) builder.headers(*headers)
        browser?.sessionId?.let { builder.header("Cookie", "JSESSIONID=$it") }
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        // Only the first Set-Cookie is read: "JSESSIONID=abc;Path=/tracker" gives sessionId abc.
        response.header("Set-Cookie")?.let { browser?.sessionId = it.substringAfter("JSESSIONID=").substringBefore(';') }
        return response
    }
}

fun HttpResponse<*>.header(name: String): String? = headers().firstValue(name).orElse(null)

/**
 * A client that keeps its session cookie, as a browser does.
 */
class Browser {
    var sessionId: String? = null

    // getId turns the cookie value into the id that the session handler looks up.
    fun session(): HttpSession? = sessionId?.let { WebApp.context.sessionHandler.run { getSession(sessionIdManager.getId(it)) } }
}

/**
 * A T whose methods answer by name from answers (given the call's arguments), else null or false.
 */
inline fun <reified T> fake(vararg answers: Pair<String, (Array<Any?>) -> Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answers.toMap()[method.name]?.invoke(args ?: emptyArray()) ?: if (method.returnType == java.lang.Boolean.TYPE) false else null
        } as T

/**
 * Afterwards restores the earlier value, or clears the property if there was none, even when block
 * throws.
 */
fun <T> withProperty(name: String, value: String, block: () -> T): T {
    val old = System.setProperty(name, value)
    try {
        return block()
    } finally {
        if (old == null) System.clearProperty(name) else System.setProperty(name, old)
    }
}

/**
 * Keeps the log events written since the last clear.
 */
object LogCapture : AppenderSkeleton() {
    /**
     * Server threads append to this while tests read it, hence the copy-on-write list.
     */
    val events = java.util.concurrent.CopyOnWriteArrayList<LoggingEvent>()

    override fun append(event: LoggingEvent) {
        // Copies the MDC into the event now, while the logging thread still holds it.
        event.getMDCCopy()
        events += event
    }

    fun find(text: String) = events.firstOrNull { it.renderedMessage.contains(text) }

    override fun close() {}

    override fun requiresLayout() = false
}
