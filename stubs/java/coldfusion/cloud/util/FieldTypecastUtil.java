package coldfusion.cloud.util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the host server's casts of struct values: numbers may come as any Number or as a
 * numeric string, booleans as true, false, yes or no. A null value stays null.
 */
public enum FieldTypecastUtil {

    INSTANCE;

    public String getStringProperty(Object value) {
        return value == null ? null : value.toString();
    }

    public Integer getIntegerProperty(Object value) {
        return value == null ? null : number(value).intValueExact();
    }

    public Long getLongProperty(Object value) {
        return value == null ? null : number(value).longValueExact();
    }

    public Boolean getBooleanProperty(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no")) {
            return false;
        }
        throw new IllegalArgumentException(text + " is not a boolean");
    }

    public Map getMapProperty(Object value) {
        return (Map) value;
    }

    private BigDecimal number(Object value) {
        return new BigDecimal(value.toString().trim());
    }
}
