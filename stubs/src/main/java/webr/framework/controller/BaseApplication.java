// Stand-in for the webr framework's BaseApplication: the request, response, servlet context and
// start time of the request being served, bound to the current thread.
package webr.framework.controller;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseApplication {
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();
    private static final ThreadLocal<ServletContext> servletContext = new ThreadLocal<>();
    private static final ThreadLocal<Long> startRequestProcessingTime = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return request.get();
    }

    public static void setRequest(HttpServletRequest value) {
        request.set(value);
    }

    public static void setResponse(HttpServletResponse value) {
        response.set(value);
    }

    public static ServletContext getServletContext() {
        return servletContext.get();
    }

    public static void setServletContext(ServletContext value) {
        servletContext.set(value);
    }

    public static void setStartRequestProcessingTime(Long value) {
        startRequestProcessingTime.set(value);
    }

    public static void setSessionField(String name, Object value) {
        getRequest().getSession(true).setAttribute(name, value);
    }
}
