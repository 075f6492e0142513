package coldfusion.osgi.services;

/** Stand-in for the host server's type of the client that a vector store provider opens. */
public interface VectorStoreClient {
}
