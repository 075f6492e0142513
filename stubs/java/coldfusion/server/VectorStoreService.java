package coldfusion.server;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host server's vector store service, which keeps the provider that each bundle registers. */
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
