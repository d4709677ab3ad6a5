/*
 * Implements a no-argument function that, when invoked, reads the current principal inside a
 * transient-store transaction and, if there is one, sets it on the servlet request as the fallback
 * login attribute.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.http.HttpServletRequest

import jetbrains.charisma.main.CharismaPrincipalManagerImpl
import jetbrains.charisma.main.principalManager
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class SetPrincipalAttributeAction(
        private val request : HttpServletRequest
) : () -> Unit {
    override fun invoke() {
        // Stores the current principal on the request as the fallback login attribute
        DnqUtils.getTransientStore().transactional {
            val principal = principalManager.getPrincipal()
            // A null principal skips setAttribute, so the request keeps whatever value that
            // attribute already had.
            principal?.let {
                request.setAttribute(CharismaPrincipalManagerImpl.FALLBACK_LOGIN_ATTRIBUTE_NAME, it)
            }
        }
    }
}
