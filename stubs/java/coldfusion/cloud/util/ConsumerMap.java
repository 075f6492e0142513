package coldfusion.cloud.util;

import java.util.LinkedHashMap;

/** Stand-in for the host server's ordered map of field names to their setters and validators. */
public class ConsumerMap<T> extends LinkedHashMap<String, ConsumerValidator<T>> {
}
