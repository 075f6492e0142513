package coldfusion.server;

/** Stand-in for the host server's registry of its services: here only the vector store service. */
public final class ServiceFactory {

    private static final VectorStoreService VECTOR_STORE_SERVICE = new VectorStoreService();

    private ServiceFactory() {
    }

    public static VectorStoreService getVectorStoreService(boolean create) {
        return VECTOR_STORE_SERVICE;
    }
}
