/*
 * OSGi activator that makes the Qdrant vector store provider available. On start it creates one
 * provider, publishes it to the OSGi framework under its class name, and registers the same
 * instance with the vector store service under the QDRANT key. On stop it removes both
 * registrations.
 */
package coldfusion.vectorstore.qdrant;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BundleActivator implements org.osgi.framework.BundleActivator {

    private ServiceRegistration<?> serviceReg;
    public void start(BundleContext context) {
        VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(true);

        QdrantVectorStoreClientProvider provider = new QdrantVectorStoreClientProvider();
        serviceReg = FelixUtil.startBundle(context, "qdrant",
                QdrantVectorStoreClientProvider.class.getName(), provider, null);
        vectorStoreService.registerServiceProvider(VectorStoreProvider.QDRANT, provider);
    }

    public void stop(BundleContext context) {
        VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(true);
        // Unlike start, stop tolerates a null service and skips unregistering, but still releases
        // the OSGi registration that start saved in serviceReg.
        if (vectorStoreService != null) vectorStoreService.unregisterServiceProvider(VectorStoreProvider.QDRANT);

        FelixUtil.stopBundle("qdrant", context, serviceReg);
    }
}
