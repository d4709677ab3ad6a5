// Stand-in for the ring index file holder: makes the index page resource for a request.
package jetbrains.ring.servlet.util;

import java.io.IOException;
import java.net.URL;
import javax.servlet.http.HttpServletRequest;
import jetbrains.ring.servlet.LookupResult;

public class IndexFileHolder {
    private final URL welcomePage;
    private final String replacePattern;
    private final String contextTag;
    private final String cacheControl;

    public IndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
        this.welcomePage = welcomePage;
        this.replacePattern = replacePattern;
        this.contextTag = contextTag;
        this.cacheControl = cacheControl;
    }

    public long getLastModified() {
        try {
            return welcomePage.openConnection().getLastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    public LookupResult.IndexResource getIndexResource(HttpServletRequest request) {
        LookupResult.IndexResource resource = createIndexResource(welcomePage, getLastModified(), replacePattern, contextTag, request.getContextPath());
        resource.setCacheControl(cacheControl);
        return resource;
    }

    public LookupResult.IndexResource createIndexResource(URL url, long lastModified, String replacePattern, String contextTag, String contextPath) {
        return new LookupResult.IndexResource(url, lastModified, replacePattern, contextTag, contextPath);
    }
}
