// Stand-in for the ring servlet utilities: the path a request asks for, and the paths never served.
package jetbrains.ring.servlet.util;

import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
    public static String getPath(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        return request.getServletPath() + (pathInfo == null ? "" : pathInfo);
    }

    public static boolean isForbidden(String path) {
        String upper = path.toUpperCase(Locale.ROOT);
        return upper.contains("..") || upper.contains("WEB-INF") || upper.contains("META-INF");
    }
}
