// Stands in for the host server: string helpers.
package coldfusion.util;

public final class Utils {
    public static boolean isNullOrEmptyString(String value) {
        return value == null || value.isEmpty();
    }
}
