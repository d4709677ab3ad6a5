// Stand-in for the Spring service locator: the beans of the application's Spring context by name.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.support.GenericApplicationContext;

public class ServiceLocator {
    private static volatile GenericApplicationContext context;

    public static void setContext(GenericApplicationContext value) {
        context = value;
    }

    public static boolean isInited() {
        return context != null;
    }

    public static Object getBean(String name) {
        GenericApplicationContext current = context;
        if (current == null) {
            throw new IllegalStateException("The service locator is not initialized");
        }
        return current.getBean(name);
    }

    public static void closeLocal() {
        GenericApplicationContext current = context;
        context = null;
        if (current != null) {
            current.close();
        }
    }
}
