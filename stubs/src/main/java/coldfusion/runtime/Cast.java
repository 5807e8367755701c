// Stands in for the host server: casts of script values.
package coldfusion.runtime;

import java.util.List;
import java.util.Map;

public final class Cast {
    public static Map<String, Object> _Map(Object value) {
        return (Map<String, Object>) value;
    }

    public static List<?> _List(Object value) {
        return (List<?>) value;
    }

    public static String _String(Object value) {
        return value == null ? null : value.toString();
    }
}
