// Stands in for the host server: the vector store service, which holds a provider for each VectorStoreProvider.
package coldfusion.server;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;

import java.util.EnumMap;
import java.util.Map;

public class VectorStoreService {
    private final Map<VectorStoreProvider, VectorStoreSpi> providers = new EnumMap<>(VectorStoreProvider.class);

    public synchronized void registerServiceProvider(VectorStoreProvider provider, VectorStoreSpi spi) {
        providers.put(provider, spi);
    }

    public synchronized void unregisterServiceProvider(VectorStoreProvider provider) {
        providers.remove(provider);
    }

    public synchronized VectorStoreSpi getServiceProvider(VectorStoreProvider provider) {
        return providers.get(provider);
    }
}
