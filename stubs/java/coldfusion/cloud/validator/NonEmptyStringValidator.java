package coldfusion.cloud.validator;

/** Stand-in for the host server's check that a given field is not an empty string. */
public enum NonEmptyStringValidator implements Validator {

    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value != null && value.toString().isBlank()) {
            throw new FieldValidationFailedException("The field " + field + " must not be empty.");
        }
    }
}
