// Stands in for the host server: the vector store service, which holds a provider for each VectorStoreProvider.
package coldfusion.server;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VectorStoreService {
    private final Map<VectorStoreProvider, VectorStoreSpi> providers = new ConcurrentHashMap<>();

    public void registerServiceProvider(VectorStoreProvider provider, VectorStoreSpi spi) {
        providers.put(provider, spi);
    }

    public void unregisterServiceProvider(VectorStoreProvider provider) {
        providers.remove(provider);
    }

    public VectorStoreSpi getServiceProvider(VectorStoreProvider provider) {
        return providers.get(provider);
    }
}
