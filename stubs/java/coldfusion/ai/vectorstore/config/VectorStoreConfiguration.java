package coldfusion.ai.vectorstore.config;

import coldfusion.ai.embedding.EmbeddingModel;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the host server's base of every vector store configuration. */
@Getter
@Setter
public abstract class VectorStoreConfiguration {

    /** The model that embeds text; null when the rows bring their own vectors. */
    private EmbeddingModel embeddingModel;

    public abstract String getCollectionIdentifier();
}
