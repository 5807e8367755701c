// Stands in for the host server: refuses a blank string; null passes.
package coldfusion.cloud.validator;

public enum NonEmptyStringValidator implements Validator {
    INSTANCE;

    public void validate(String key, Object value) {
        if (value != null && value.toString().isBlank()) throw Validator.invalid(key, "it must not be empty");
    }
}
