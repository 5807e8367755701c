// Stands in for the host server: the resource bundle of a class's package, messages.properties.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class RB {
    public static String getString(Class<?> type, String key, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(type.getPackageName() + ".messages",
                                                         java.util.Locale.ROOT, type.getClassLoader());
        return MessageFormat.format(bundle.getString(key), args);
    }
}
