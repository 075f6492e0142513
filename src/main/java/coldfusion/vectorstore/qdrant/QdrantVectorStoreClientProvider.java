/*
 * Registers Qdrant as a vector-store provider. It builds a QdrantConfiguration from a CFML struct
 * and creates one QdrantVectorStoreClient for each configuration.
 */
package coldfusion.vectorstore.qdrant;

import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

/**
 * Provider class for Qdrant vector store service implementation.
 */
public class QdrantVectorStoreClientProvider implements VectorStoreSpi {

    /**
     * {@inheritDoc}
     */
    @Override
    public VectorStoreClient getServiceClient(VectorStoreConfiguration configuration) {
        return new QdrantVectorStoreClient(configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VectorStoreConfiguration getConfiguration(Struct configStruct) {
        QdrantConfiguration config = new QdrantConfiguration();
        // ValidatorFiller copies and validates the struct's fields into the new configuration
        // under QdrantConfigConsumer's rules.
        ValidatorFiller.INSTANCE.fillObject(config, configStruct, QdrantConfigConsumer.getInstance());
        return config;
    }
}
