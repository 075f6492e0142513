package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Stand-in for the host server's messages: the bundle RB in a class's package, formatted with MessageFormat. */
public final class RB {

    private RB() {
    }

    public static String getString(Class<?> owner, String key, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(owner.getPackageName() + ".RB", java.util.Locale.ROOT,
                owner.getClassLoader());
        return MessageFormat.format(bundle.getString(key), args);
    }
}
