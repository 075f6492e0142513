package coldfusion.ai.vectorstore.exception;

import lombok.Getter;

/** Stand-in for the host server's error of a vector store call, with a message and a detail. */
@Getter
public class VectorStoreException extends RuntimeException {

    private final String detail;

    public VectorStoreException(String message, String detail, Throwable cause) {
        super(message, cause);
        this.detail = detail;
    }
}
