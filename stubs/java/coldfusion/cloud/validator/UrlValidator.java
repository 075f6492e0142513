package coldfusion.cloud.validator;

import java.net.URI;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/** Stand-in for the host server's check that a given field is an absolute URL with a host. */
@RequiredArgsConstructor
public class UrlValidator implements Validator {

    private final String name;

    private final Set<String> schemes;

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            return;
        }
        try {
            URI uri = new URI(value.toString());
            if (uri.getHost() != null && schemes.stream().anyMatch(s -> s.equalsIgnoreCase(uri.getScheme()))) {
                return;
            }
        }
        catch (Exception e) {
            // not a URL: fails below
        }
        throw new FieldValidationFailedException("The field " + name + " must be a URL with a host and one of "
                + "the schemes " + schemes + ".");
    }
}
