package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

/** Stand-in for the host server's interface of a vector store provider. */
public interface VectorStoreSpi {

    VectorStoreClient getServiceClient(VectorStoreConfiguration configuration);

    VectorStoreConfiguration getConfiguration(Struct configStruct);
}
