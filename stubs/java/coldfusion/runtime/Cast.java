package coldfusion.runtime;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stand-in for the host server's casts from script values to Java types. */
public final class Cast {

    private Cast() {
    }

    public static Map _Map(Object value) {
        return (Map) value;
    }

    /** A List stays as it is; an Object[], such as a script array, becomes a List. */
    public static List _List(Object value) {
        return value instanceof Object[] array ? Arrays.asList(array) : (List) value;
    }

    public static String _String(Object value) {
        return value == null ? null : value.toString();
    }
}
