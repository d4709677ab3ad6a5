// Stand-in for the Xodus entity browser's web server: its page and its API for the stores of a
// web application, as routes under appContext.
package jetbrains.xodus.browser.web

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.DefaultHeaders
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.route
import io.ktor.routing.routing
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.xodus.browser.web.resources.IndexHtmlPage

open class EmbeddableWebApplication(val storesProvider: () -> List<PersistentEntityStoreImpl>) {
    open fun PersistentEntityStoreImpl.isForcedlyReadonly(): Boolean = environment.environmentConfig.envIsReadonly
}

open class HttpServer(val webApplication: EmbeddableWebApplication, val appContext: String) {
    private val mapper = ObjectMapper()

    open fun getIndexHtml() = IndexHtmlPage(appContext)

    open fun Application.installAdditionalFeatures() {
        install(DefaultHeaders)
    }

    fun setup(application: Application) {
        application.installAdditionalFeatures()
        application.routing {
            route(appContext) {
                get("/") {
                    call.respondText(getIndexHtml().render(), ContentType.Text.Html)
                }
                get("api/dbs") {
                    val dbs = webApplication.storesProvider().mapIndexed { id, store ->
                        mapOf("id" to id, "location" to store.location, "readonly" to with(webApplication) { store.isForcedlyReadonly() })
                    }
                    call.respondText(mapper.writeValueAsString(dbs), ContentType.Application.Json)
                }
                get("api/dbs/{n}/types") {
                    val store = webApplication.storesProvider().getOrNull(call.parameters["n"]?.toIntOrNull() ?: -1)
                            ?: return@get call.respond(HttpStatusCode.NotFound)
                    val types = store.computeInReadonlyTransaction { txn ->
                        txn.entityTypes.map { mapOf("name" to it, "count" to txn.getAll(it).size()) }
                    }
                    call.respondText(mapper.writeValueAsString(types), ContentType.Application.Json)
                }
            }
        }
    }
}
