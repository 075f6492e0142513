package coldfusion.cloud.validator;

/** Stand-in for the host server's check that a required field is given. */
public enum NotNullValidator implements Validator {

    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            throw new FieldValidationFailedException("The field " + field + " is required.");
        }
    }
}
