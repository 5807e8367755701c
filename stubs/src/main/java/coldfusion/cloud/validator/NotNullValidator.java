// Stands in for the host server: refuses a missing value.
package coldfusion.cloud.validator;

public enum NotNullValidator implements Validator {
    INSTANCE;

    public void validate(String key, Object value) {
        if (value == null) throw Validator.invalid(key, "a value is required");
    }
}
