package coldfusion.cloud.validator;

/** Stand-in for the host server's check of one struct value; a failure throws FieldValidationFailedException. */
public interface Validator {

    void validate(String field, Object value);
}
