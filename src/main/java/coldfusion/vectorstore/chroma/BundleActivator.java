/*
 * Wires the Chroma vector store into the OSGi framework. On start it creates one provider,
 * publishes it as an OSGi service under the provider class name through FelixUtil, and registers
 * that same instance with the server's vector store service under the CHROMA key. On stop it
 * unregisters the provider and stops the OSGi service.
 */
package coldfusion.vectorstore.chroma;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BundleActivator implements org.osgi.framework.BundleActivator {

    /**
     * Handle returned by FelixUtil.startBundle in start and passed back to FelixUtil.stopBundle in
     * stop; it is still null if stop runs before start.
     */
    private ServiceRegistration<?> serviceReg;

    @Override
    public void start(BundleContext context) {
        VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(true);
        ChromaVectorStoreClientProvider chromaVectorStoreClientProvider = new ChromaVectorStoreClientProvider();
        serviceReg = FelixUtil.startBundle(context, "chroma",
                                           ChromaVectorStoreClientProvider.class.getName(),
                                           chromaVectorStoreClientProvider, null);
        vectorStoreService.registerServiceProvider(VectorStoreProvider.CHROMA, chromaVectorStoreClientProvider);
    }

    @Override
    public void stop(BundleContext context) {
        VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(true);
        // When no vector store service is returned, only the provider unregistration is skipped;
        // the OSGi service below is still stopped.
        if (vectorStoreService != null) {
            vectorStoreService.unregisterServiceProvider(VectorStoreProvider.CHROMA);
        }
        FelixUtil.stopBundle("chroma", context, serviceReg);
    }
}
