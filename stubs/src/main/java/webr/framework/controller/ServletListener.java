// Stand-in for the webr framework's servlet listener: called around init, each request and destroy.
package webr.framework.controller;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServletListener {
    void beforeServletInit(GenericServlet servlet);

    void afterServletInit();

    void startRequestProcessing(HttpServletRequest request, HttpServletResponse response, GenericServlet servlet);

    void finishRequestProcessing();

    void beforeServletDestroy(GenericServlet servlet);

    void afterServleDestroy();
}
