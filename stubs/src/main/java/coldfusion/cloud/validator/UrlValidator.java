// Stands in for the host server: refuses a url without a host or with a scheme outside the set; null passes.
package coldfusion.cloud.validator;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public class UrlValidator implements Validator {
    private final String name;
    private final Set<String> schemes;

    public UrlValidator(String name, Set<String> schemes) {
        this.name = name;
        this.schemes = schemes;
    }

    public void validate(String key, Object value) {
        if (value == null) return;
        try {
            URI uri = new URI(value.toString().trim());
            if (uri.getHost() != null && uri.getScheme() != null
                    && schemes.contains(uri.getScheme().toLowerCase(Locale.ROOT))) return;
        } catch (java.net.URISyntaxException e) {
            // refused below
        }
        throw Validator.invalid(name, "a url with a host and a scheme of " + schemes + " is required, not " + value);
    }
}
