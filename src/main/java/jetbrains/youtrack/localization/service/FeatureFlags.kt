package jetbrains.youtrack.localization.service

/**
 * A flag read from its JVM system property at each call.
 */
class FeatureFlag(private val property: String) {
    fun isEnabled() = java.lang.Boolean.getBoolean(property)
}

val crowdinInContextEmbeddedFeatureFlag = FeatureFlag("youtrack.crowdin.inContext.embedded")
val crowdinInContextCommunityFeatureFlag = FeatureFlag("youtrack.crowdin.inContext.community")
