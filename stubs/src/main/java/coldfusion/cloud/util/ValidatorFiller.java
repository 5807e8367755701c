// Stands in for the host server: fills an object from a struct, key by key of the consumers: the value (null when
// absent) passes each validator, then the consumer applies it.
package coldfusion.cloud.util;

import java.util.Map;

public enum ValidatorFiller {
    INSTANCE;

    public <T> void fillObject(T target, Map<String, Object> struct, Map<String, ConsumerValidator<T>> consumers) {
        consumers.forEach((key, consumer) -> {
            Object value = struct == null ? null : struct.get(key);
            consumer.validators().forEach(validator -> validator.validate(key, value));
            consumer.consumer().accept(target, value);
        });
    }
}
