// Stands in for the host server: checks one configuration value.
package coldfusion.cloud.validator;

public interface Validator {
    /** Throws IllegalArgumentException naming the key when the value is refused. */
    void validate(String key, Object value);

    static IllegalArgumentException invalid(String key, String reason) {
        return new IllegalArgumentException("Invalid configuration value for '" + key + "': " + reason);
    }
}
