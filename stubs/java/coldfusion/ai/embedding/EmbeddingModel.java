package coldfusion.ai.embedding;

/** Stand-in for the host server's embedding model: a langchain4j model under the host's type. */
public interface EmbeddingModel extends dev.langchain4j.model.embedding.EmbeddingModel {
}
