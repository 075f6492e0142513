package coldfusion.cloud.validator;

import java.util.Map;

/** Stand-in for the host server's check that a given field is a struct. */
public enum CFStructValidator implements Validator {

    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value != null && !(value instanceof Map)) {
            throw new FieldValidationFailedException("The field " + field + " must be a struct.");
        }
    }
}
