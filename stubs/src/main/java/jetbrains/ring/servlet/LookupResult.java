// Stand-in for the ring lookup result: what the static servlet answers for a path.
package jetbrains.ring.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jetbrains.ring.servlet.util.ContextReplacer;

public class LookupResult {
    public static final LookupResult FORBIDDEN = new LookupResult(HttpServletResponse.SC_FORBIDDEN);
    public static final LookupResult BAD_REQUEST = new LookupResult(HttpServletResponse.SC_BAD_REQUEST);
    public static final LookupResult NOT_FOUND = new LookupResult(HttpServletResponse.SC_NOT_FOUND);
    public static final LookupResult INTERNAL_SERVER_ERROR = new LookupResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    private final int status;

    protected LookupResult(int status) {
        this.status = status;
    }

    public final void respond(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        writeHeaders(resp);
        respondGet(req, resp);
    }

    protected void writeHeaders(HttpServletResponse resp) {
        resp.setStatus(status);
    }

    public void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(status);
    }

    public static class FileResource extends LookupResult {
        private final File file;
        private final String mimeType;
        private final String cacheControl;

        public FileResource(URL url, File file, String mimeType, String cacheControl) {
            super(HttpServletResponse.SC_OK);
            this.file = file;
            this.mimeType = mimeType;
            this.cacheControl = cacheControl;
        }

        @Override
        protected void writeHeaders(HttpServletResponse resp) {
            super.writeHeaders(resp);
            if (mimeType != null) {
                resp.setContentType(mimeType);
            }
            resp.setHeader("Cache-Control", "max-age=" + cacheControl);
            resp.setDateHeader("Last-Modified", file.lastModified());
            resp.setContentLengthLong(file.length());
        }

        @Override
        public void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Files.copy(file.toPath(), resp.getOutputStream());
        }
    }

    public static class IndexResource extends LookupResult {
        private final URL url;
        private final long lastModified;
        private final String replacePattern;
        private final String contextTag;
        private final String contextPath;
        private String cacheControl;
        private byte[] content;

        public IndexResource(URL url, long lastModified, String replacePattern, String contextTag, String contextPath) {
            super(HttpServletResponse.SC_OK);
            this.url = url;
            this.lastModified = lastModified;
            this.replacePattern = replacePattern;
            this.contextTag = contextTag;
            this.contextPath = contextPath;
        }

        public void setCacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
        }

        /**
         * The page with the links between each pair of context tags prefixed with the context
         * path (the tags themselves dropped), then post-processed; read once.
         */
        public synchronized byte[] getContent() throws IOException {
            if (content == null) {
                String page;
                try (InputStream stream = url.openStream()) {
                    page = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (contextTag != null) {
                    String start = "<!-- " + contextTag + " -->";
                    String end = "<!-- end" + contextTag + " -->";
                    Pattern pattern = replacePattern != null ? Pattern.compile(replacePattern) : ContextReplacer.LINK_BEGIN_PATTERN;
                    StringBuilder result = new StringBuilder();
                    int from = 0;
                    for (int index = page.indexOf(start); index >= 0; index = page.indexOf(start, from)) {
                        int endIndex = page.indexOf(end, index);
                        if (endIndex < 0) {
                            break;
                        }
                        result.append(page, from, index);
                        Matcher matcher = pattern.matcher(page.substring(index + start.length(), endIndex));
                        result.append(matcher.replaceAll("$2" + Matcher.quoteReplacement(contextPath) + "$4"));
                        from = endIndex + end.length();
                    }
                    page = result.append(page.substring(from)).toString();
                }
                content = posprocessIndexPageContent(page).getBytes(StandardCharsets.UTF_8);
            }
            return content;
        }

        protected String posprocessIndexPageContent(String indexPageContent) {
            return indexPageContent;
        }

        @Override
        protected void writeHeaders(HttpServletResponse resp) {
            super.writeHeaders(resp);
            resp.setContentType("text/html;charset=UTF-8");
            if (lastModified > 0) {
                resp.setDateHeader("Last-Modified", lastModified);
            }
            if (cacheControl != null) {
                resp.setHeader("Cache-Control", "max-age=" + cacheControl);
            }
        }

        @Override
        public void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getOutputStream().write(getContent());
        }
    }
}
