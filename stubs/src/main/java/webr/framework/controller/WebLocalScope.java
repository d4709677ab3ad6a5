// Stand-in for the webr framework's WebLocalScope: the bean container bound to the current thread,
// else the application's once it is initialized.
package webr.framework.controller;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class WebLocalScope {
    public static final String MDC_SERVLET_CONTEXT_KEY = "servletContext";

    private static final ThreadLocal<BeanContainer> local = new ThreadLocal<>();

    public static BeanContainer getContainerDontCreate() {
        BeanContainer container = local.get();
        return container != null || !ServiceLocator.isInited() ? container : BeanContainer.APPLICATION;
    }

    public static BeanContainer getContainer() {
        BeanContainer container = getContainerDontCreate();
        if (container == null) {
            throw new IllegalStateException("The application is not initialized");
        }
        return container;
    }

    public static void setLocalBeanContainer(BeanContainer container) {
        local.set(container);
    }

    public static void removeLocalBeanContainer() {
        local.remove();
    }
}
