// Stands in for the host server: converts script values to field types.
package coldfusion.cloud.util;

import java.math.BigDecimal;

public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        return value == null ? null : value.toString();
    }

    /** A whole number, else ArithmeticException or NumberFormatException. */
    public long getLongProperty(Object value) {
        return new BigDecimal(value.toString().trim()).longValueExact();
    }
}
