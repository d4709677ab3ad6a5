// Stand-in for the webr framework's bean container: beans by name.
package webr.framework.controller;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public interface BeanContainer {
    /**
     * The application's container: the beans of the service locator.
     */
    BeanContainer APPLICATION = ServiceLocator::getBean;

    Object getBean(String name);
}
