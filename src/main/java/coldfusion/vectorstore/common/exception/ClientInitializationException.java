package coldfusion.vectorstore.common.exception;

import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

/** A vector store client could not be opened for a reason that no classification names. */
public class ClientInitializationException extends RuntimeException {

    public ClientInitializationException(String provider, Throwable cause) {
        super(RB.getString(BaseVectorStoreClient.class, "CLIENT_INITIALIZATION_FAILED", provider, cause.getMessage()),
                cause);
    }
}
