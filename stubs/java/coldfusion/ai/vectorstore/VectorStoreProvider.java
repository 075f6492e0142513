package coldfusion.ai.vectorstore;

/** Stand-in for the host server's list of vector store providers. */
public enum VectorStoreProvider {
    QDRANT
}
