package coldfusion.cloud.validator;

import java.util.Set;

import lombok.RequiredArgsConstructor;

/** Stand-in for the host server's check that a given field is one of the allowed values. */
@RequiredArgsConstructor
public class EnumValidator implements Validator {

    /** Compared as the set compares, so a case-insensitive set makes a case-insensitive check. */
    private final Set<String> allowed;

    private final String name;

    @Override
    public void validate(String field, Object value) {
        if (value != null && !allowed.contains(value.toString())) {
            throw new FieldValidationFailedException("The field " + name + " must be one of " + allowed + ".");
        }
    }
}
