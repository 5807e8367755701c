// Stands in for the host server: a configuration key's setter with the validators its value must pass first.
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

public record ConsumerValidator<T>(BiConsumer<T, Object> consumer, List<Validator> validators) {
}
