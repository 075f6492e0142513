package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

/** Stand-in for the host server's check that a given field is a boolean. */
public enum CFBooleanValidator implements Validator {

    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        try {
            FieldTypecastUtil.INSTANCE.getBooleanProperty(value);
        }
        catch (IllegalArgumentException e) {
            throw new FieldValidationFailedException("The field " + field + " must be a boolean.", e);
        }
    }
}
