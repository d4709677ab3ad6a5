// Stand-in for the ring static servlet: answers each GET with what lookupNoCache finds for it.
package jetbrains.ring.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jetbrains.ring.servlet.util.IndexFileHolder;

public abstract class StaticServlet extends HttpServlet {

    /**
     * Init parameters: welcomePage (the index page's path in the web application, /index.html by
     * default), contextTag and replacePattern (see LookupResult.IndexResource), cacheControl.
     */
    @Override
    public void init() throws ServletException {
        String welcomePage = getInitParameter("welcomePage");
        try {
            URL url = getServletContext().getResource(welcomePage != null ? welcomePage : "/index.html");
            createIndexFileHolder(url, getInitParameter("replacePattern"), getInitParameter("contextTag"), getInitParameter("cacheControl"));
        } catch (MalformedURLException e) {
            throw new ServletException(e);
        }
    }

    protected abstract IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl);

    protected abstract LookupResult lookupNoCache(HttpServletRequest req);

    protected String getMimeType(String path) {
        return getServletContext().getMimeType(path);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        lookupNoCache(req).respond(req, resp);
    }
}
