package coldfusion.ai.vectorstore.consumer;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ConsumerMap;

/** Stand-in for the host server's base consumer map of vector store configurations; it has no entries of its own. */
public class VectorStoreConfigConsumer<T extends VectorStoreConfiguration> extends ConsumerMap<T> {
}
