// Stand-in for the sign-in service's client: a bearer token resolves to the login that the
// youtrack.auth.tokens setting (token=login pairs, comma-separated) names for it.
package com.intellij.hub.auth

class OAuthError(val developerMessage: String)

class OAuthException(val oAuthError: OAuthError) : RuntimeException(oAuthError.developerMessage)

object BearerTokens {
    /**
     * Null without a header or for another scheme; throws OAuthException for an unknown token.
     */
    fun resolveLogin(authHeader: String?): String? {
        if (authHeader == null || !authHeader.startsWith("Bearer ", ignoreCase = true)) {
            return null
        }
        val token = authHeader.substring("Bearer ".length).trim()
        return System.getProperty("youtrack.auth.tokens", "").split(',')
                .map { it.split('=', limit = 2).map(String::trim) }
                .firstOrNull { it.size == 2 && it[0] == token }?.get(1)
                ?: throw OAuthException(OAuthError("Unknown token"))
    }
}
