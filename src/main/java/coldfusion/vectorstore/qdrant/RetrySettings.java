/*
 * Builds retry settings by property name: each name maps to a setter paired with a validator that
 * checks the value is positive. A null value puts back the field's default; any other value is
 * typecast to int or long before it is set. The map is created once, inside an enum singleton, and
 * shared by every caller.
 */
package coldfusion.vectorstore.qdrant;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFPositiveLongValidator;

import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
class RetrySettings {

    /**
     * These initial values repeat the null fallbacks in the map entries below, so a default must
     * be changed in both places.
     */
    private int maxRetries = 3;

    private long initialBackoff = 200;

    private long maxBackoff = 1000;

    private int backOffMultiplier = 2;

    /**
     * The JVM initializes the enum once, on the first getConsumerMap call, so the map is built a
     * single time.
     */
    private enum ConsumerMapHolder {

        INSTANCE;

        private final ConsumerMap<RetrySettings> consumerMap;

        private final FieldTypecastUtil typeCaster;

        ConsumerMapHolder() {
            this.typeCaster = FieldTypecastUtil.INSTANCE;
            this.consumerMap = createConsumerMap();
        }

        private ConsumerMap<RetrySettings> createConsumerMap() {
            ConsumerMap<RetrySettings> map = new ConsumerMap<>();
            // For example, null for maxRetries sets 3. A non-null value goes through
            // getIntegerProperty.
            map.put("maxRetries", new ConsumerValidator<>(
                    (retrySettings, value) -> retrySettings.setMaxRetries(value == null ? 3
                            : typeCaster.getIntegerProperty(value)),
                    Collections.singletonList(new CFPositiveIntegerValidator("maxRetries"))));
            map.put("initialBackoff", new ConsumerValidator<>(
                    (retrySettings, value) -> retrySettings.setInitialBackoff(value == null ? 200
                            : typeCaster.getLongProperty(value)),
                    Collections.singletonList(new CFPositiveLongValidator("initialBackoff"))));
            map.put("maxBackoff", new ConsumerValidator<>(
                (retrySettings, value) -> retrySettings.setMaxBackoff(value == null ? 1000
                    : typeCaster.getLongProperty(value)),
                Collections.singletonList(new CFPositiveLongValidator("maxBackoff"))));
            map.put("backOffMultiplier", new ConsumerValidator<>(
                    (retrySettings, value) -> retrySettings.setBackOffMultiplier(value == null ? 2
                            : typeCaster.getIntegerProperty(value)),
                Collections.singletonList(new CFPositiveIntegerValidator("backOffMultiplier"))));
            return map;
        }
    }

    /**
     * Returns the same map instance on every call.
     */
    public static ConsumerMap<RetrySettings> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }
}
