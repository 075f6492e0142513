package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

import lombok.RequiredArgsConstructor;

/** Stand-in for the host server's check that a given field is a whole number above 0. */
@RequiredArgsConstructor
public class CFPositiveIntegerValidator implements Validator {

    private final String name;

    @Override
    public void validate(String field, Object value) {
        try {
            if (value == null || FieldTypecastUtil.INSTANCE.getIntegerProperty(value) > 0) {
                return;
            }
        }
        catch (RuntimeException e) {
            // not a whole number: fails below
        }
        throw new FieldValidationFailedException("The field " + name + " must be a positive integer.");
    }
}
