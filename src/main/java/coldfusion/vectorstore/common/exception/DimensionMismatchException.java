package coldfusion.vectorstore.common.exception;

import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

/** A store's vectors have another dimension than the configuration gives. */
public class DimensionMismatchException extends RuntimeException {

    public DimensionMismatchException(String kind, String name, int actual, int expected) {
        super(RB.getString(BaseVectorStoreClient.class, "DIMENSION_MISMATCH", kind, name, actual, expected));
    }
}
