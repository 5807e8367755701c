/*
 * Checks that BundleActivator.start registers the Chroma provider both as an OSGi service under
 * the provider class name and with the server's vector store service, and that stop removes it
 * from both. An embedded Felix framework supplies the bundle context, with its storage cleaned on
 * first init so an earlier run leaves nothing behind.
 */
package coldfusion.vectorstore.chroma;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;

import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.junit.jupiter.api.Test;

class BundleActivatorTest {

    @Test
    void startRegistersOneProviderAndStopRemovesIt() throws Exception {
        Felix framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-test",
                                           Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            BundleActivator activator = new BundleActivator();
            String name = ChromaVectorStoreClientProvider.class.getName();
            activator.start(context);
            ServiceReference<?> reference = context.getServiceReference(name);
            assertNotNull(reference);
            // The very same object must come out of the OSGi registry and the server's provider
            // lookup.
            assertSame(context.getService(reference),
                       ServiceFactory.getVectorStoreService(false).getServiceProvider(VectorStoreProvider.CHROMA));

            activator.stop(context);
            assertNull(context.getServiceReference(name));
            // With false no service is created, so this reads the one that was already in use at
            // the check above.
            assertNull(ServiceFactory.getVectorStoreService(false).getServiceProvider(VectorStoreProvider.CHROMA));
        } finally {
            // Runs even when an assertion fails, then waits up to 10000 ms for the framework to
            // finish stopping.
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
