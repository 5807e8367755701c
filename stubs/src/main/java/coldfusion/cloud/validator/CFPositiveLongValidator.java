// Stands in for the host server: refuses a value that is not a whole number above 0; null passes.
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

public class CFPositiveLongValidator implements Validator {
    private final String name;

    public CFPositiveLongValidator(String name) {
        this.name = name;
    }

    public void validate(String key, Object value) {
        if (value == null) return;
        try {
            if (FieldTypecastUtil.INSTANCE.getLongProperty(value) > 0) return;
        } catch (RuntimeException e) {
            // not a whole number
        }
        throw Validator.invalid(name, "it must be a whole number above 0, not " + value);
    }
}
