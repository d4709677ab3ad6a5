/*
 * Builds the configuration that the new UI receives for the request held in _request. The service
 * id and the embedded-hub flag come from system properties, the version from release.properties
 * and the read-only state from the store's environment. FrontendConfig reads all of these when it
 * is constructed. So _request must be set on the constructing thread first, and the service
 * locator must already be inited.
 */
package jetbrains.youtrack.config

import java.util.Locale
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.applicationReleaseDateManager
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.filters._request

class RingConfig {
    /**
     * Falls back to "local" when the property is absent.
     */
    val youTrackServiceId: String
        get() = System.getProperty("youtrack.serviceId", "local")

    val hasEmbeddedHub: Boolean
        get() = java.lang.Boolean.getBoolean("youtrack.auth.embedded")
}

val ringConfig = RingConfig()

/**
 * Fragments of the lowercased User-Agent of search engines' index bots and of link previewers.
 */
val SEARCH_BOTS = listOf("googlebot", "bingbot", "yandexbot", "duckduckbot", "baiduspider", "slurp")
val LINK_PREVIEWERS = listOf("slackbot", "twitterbot", "facebookexternalhit", "telegrambot", "discordbot", "linkedinbot")

/**
 * The new UI's configuration for the request in _request.
 */
class FrontendConfig {
    // Null when no request was put in _request; the values taken from it then fall back to a null
    // context path, an English locale and no domain.
    private val request = _request.get()
    val defaultPage = "issues"
    val contextPath: String? = request?.contextPath
    val logoUrl: String? = null
    val statisticsEnabled = false
    val version: String? = applicationReleaseDateManager.release.getProperty("version")
    // Read once, when the object is built; a later change in the environment does not show in this
    // instance.
    val readOnly = (ServiceLocator.getBean("persistentEntityStore") as PersistentEntityStoreImpl).environment.environmentConfig.envIsReadonly
    val licenseError: String? = null
    val hosted = Hosted(request?.servletContext?.getInitParameter("domain"))
    // An absent context path becomes the empty string, so the translations URL then starts at
    // /rest.
    val l10n = L10n(request?.locale ?: Locale.ENGLISH, contextPath ?: "")
    val ring = Ring(readOnly)

    class Hosted(val domain: Any?) {
        val hosted = ConfigurationUtil.isYoutrackHosted
        val availabilityZone: String? = null
    }

    class L10n(private val locale: Locale, private val contextPath: String) {
        val language: String = locale.language
        /**
         * Only the language part is compared, so a locale such as he_IL also counts as
         * right-to-left.
         */
        val isRTL = language in setOf("ar", "fa", "he", "ur")
        val predefinedQueries = emptyMap<String, String>()

        /**
         * e.g. context path /tracker and language de give /tracker/rest/translations/de.
         */
        fun getTranslationsUrl() = "$contextPath/rest/translations/$language"

        /**
         * Locale.toString form, e.g. en_US, not a language tag such as en-US.
         */
        fun getLocale() = locale.toString()
    }

    class Ring(val readOnly: Boolean) {
        val broken = false
        /**
         * enabled and hasEmbeddedHub follow the same system property, read when this Ring is
         * built.
         */
        val enabled = ringConfig.hasEmbeddedHub
        val hasEmbeddedHub = ringConfig.hasEmbeddedHub
        val serviceId = ringConfig.youTrackServiceId
        val searchBotToken: String? = null
        val url: String? = null
    }
}
