package coldfusion.cloud.util;

import java.util.Map;

/** Stand-in for the host server's filler of an object from a struct through a consumer map. */
public enum ValidatorFiller {

    INSTANCE;

    /**
     * For every key of the consumer map, takes the struct's value (null when the key or the struct
     * is missing), runs that key's validators, then its setter.
     */
    public <T> void fillObject(T target, Map<String, ?> struct, ConsumerMap<T> consumerMap) {
        consumerMap.forEach((key, consumer) -> {
            Object value = struct == null ? null : struct.get(key);
            consumer.getValidators().forEach(validator -> validator.validate(key, value));
            consumer.getSetter().accept(target, value);
        });
    }
}
