// Stands in for the host server: registers a bundle's service with the OSGi framework and unregisters it.
package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class FelixUtil {
    public static ServiceRegistration<?> startBundle(BundleContext context, String name, String className,
                                                     Object service, Dictionary<String, ?> props) {
        return context.registerService(className, service, props);
    }

    public static void stopBundle(String name, BundleContext context, ServiceRegistration<?> registration) {
        if (registration != null) {
            registration.unregister();
        }
    }
}
