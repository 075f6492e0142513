package coldfusion.cloud.validator;

/** Stand-in for the host server's error for a struct value that fails its validation. */
public class FieldValidationFailedException extends RuntimeException {

    public FieldValidationFailedException(String message) {
        super(message);
    }

    public FieldValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
