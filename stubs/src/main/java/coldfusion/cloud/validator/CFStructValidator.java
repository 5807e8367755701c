// Stands in for the host server: refuses a value that is not a struct; null passes.
package coldfusion.cloud.validator;

import java.util.Map;

public enum CFStructValidator implements Validator {
    INSTANCE;

    public void validate(String key, Object value) {
        if (value != null && !(value instanceof Map)) throw Validator.invalid(key, "it must be a struct");
    }
}
