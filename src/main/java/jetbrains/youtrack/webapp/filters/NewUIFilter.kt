/*
 * Forwards chosen GET requests to "/static" instead of passing them down the filter chain.
 * Single-issue and new-issue paths are always forwarded, while list, tag and search paths are
 * forwarded only when the logged-in user's profile enables the experimental issue list, which is
 * read inside an app context and a transaction.
 */
package jetbrains.youtrack.webapp.filters

import java.util.Locale

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.service.userProfileService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

open class NewUIFilter : FilterAdapter() {
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // A response that is already committed can no longer be forwarded, so it just goes down
        // the chain.
        if (response.isCommitted) {
            chain.doFilter(request, response)
            return
        }

        val pathInfo = request.pathInfo
        var forceNewUI = false
        if ("GET" == request.method) {
            // Only the new-issue check ignores case, so "/NewIssue" matches; "/issue/X-1" matches,
            // while "/issues" and "/issueImage" fall to the list check below.
            if ((pathInfo.lowercase(Locale.getDefault()).startsWith("/newissue") ||
                            pathInfo.startsWith("/issue") && !pathInfo.startsWith("/issues") && !pathInfo.startsWith("/issueImage"))) {
                forceNewUI = true
            }
            if ((pathInfo.startsWith("/issues") ||
                            pathInfo.startsWith("/tag") ||
                            pathInfo.startsWith("/search") && !pathInfo.startsWith("/searchDebug")) && request.getParameter("omitRedirect") == null) {
                baseAppContext(request, response) {
                    DnqUtils.getTransientStore().transactional {
                        // With no logged-in user this is false, so the chain handles the request.
                        forceNewUI = useNewIssueList
                    }
                }
            }
        }

        if (forceNewUI) {
            request.getRequestDispatcher("/static").forward(request, response)
        } else {
            chain.doFilter(request, response)
        }
    }

    private val useNewIssueList
        get() = loggedInUserOrNull?.let {
            userProfileService.getDisplayUserProfile(it).isShowExperimentalIssueList
        } ?: false
}
