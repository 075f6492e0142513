package coldfusion.runtime;

import java.util.TreeMap;

/** Stand-in for the host server's script struct: a map whose String keys are case-insensitive. */
public class Struct extends TreeMap<String, Object> {

    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
