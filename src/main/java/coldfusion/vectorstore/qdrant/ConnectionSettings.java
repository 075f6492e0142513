/*
 * Holds the timing options for the Qdrant client connection, along with the table that fills them
 * from a user-supplied struct. Each map entry pairs a setter lambda with validators. A null value
 * sets the field to the same default as its initializer, so a freshly constructed object and one
 * given null entries agree. The map is built once and shared by every caller. Lombok generates the
 * accessors, equality and the no-argument constructor.
 */
package coldfusion.vectorstore.qdrant;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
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
class ConnectionSettings {

  /**
   * The enum singleton builds the map once, safely across threads, because the JVM initializes
   * INSTANCE the first time getConsumerMap touches the enum. The lambdas and validators are
   * therefore created only once.
   */
  private enum ConsumerMapHolder {
    INSTANCE;
    private final ConsumerMap<ConnectionSettings> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    ConsumerMapHolder() {
      this.consumerMap = createConsumerMap();
    }

    /**
     * The keys are the names expected in the incoming struct, and each positive-long validator
     * receives its key so it can name the field. For example, a null callTimeout sets 60000, while
     * any other value is converted to a long by FieldTypecastUtil before the setter runs.
     */
    private ConsumerMap<ConnectionSettings> createConsumerMap() {
      ConsumerMap<ConnectionSettings> map = new ConsumerMap<>();

      // callTimeout — default 60000, must be positive
      map.put("callTimeout", new ConsumerValidator<>(
          (o, v) -> o.setCallTimeout(v == null ? 60_000L : typeCaster.getLongProperty(v)),
          Collections.singletonList(new CFPositiveLongValidator("callTimeout"))));

      // connectionTimeout — default 20000, must be positive
      map.put("connectionTimeout", new ConsumerValidator<>(
          (o, v) -> o.setConnectionTimeout(v == null ? 20_000L : typeCaster.getLongProperty(v)),
          Collections.singletonList(new CFPositiveLongValidator("connectionTimeout"))));

      // keepAlive — default true
      map.put("keepAlive", new ConsumerValidator<>(
          (o, v) -> o.setKeepAlive(v == null ? true : typeCaster.getBooleanProperty(v)),
          Collections.singletonList(CFBooleanValidator.INSTANCE)));

      // keepAliveTime — default 30000, must be positive
      map.put("keepAliveTime", new ConsumerValidator<>(
          (o, v) -> o.setKeepAliveTime(v == null ? 30_000L : typeCaster.getLongProperty(v)),
          Collections.singletonList(new CFPositiveLongValidator("keepAliveTime"))));

      // keepAliveTimeout — default 5000, must be positive
      map.put("keepAliveTimeout", new ConsumerValidator<>(
          (o, v) -> o.setKeepAliveTimeout(v == null ? 5_000L : typeCaster.getLongProperty(v)),
          Collections.singletonList(new CFPositiveLongValidator("keepAliveTimeout"))));

      // idleTimeout — default 600000, must be positive
      map.put("idleTimeout", new ConsumerValidator<>(
          (o, v) -> o.setIdleTimeout(v == null ? 600_000L : typeCaster.getLongProperty(v)),
          Collections.singletonList(new CFPositiveLongValidator("idleTimeout"))));

      return map;
    }
  }

  /**
   * Returns the shared map itself, not a copy, and the Qdrant config consumer passes it to
   * ValidatorFiller. Changing its entries would therefore affect every later fill.
   */
  public static ConsumerMap<ConnectionSettings> getConsumerMap() {
    return ConsumerMapHolder.INSTANCE.consumerMap;
  }

  /** Call timeout; default 60_000. */
  private long callTimeout = 60_000L;

  /** Connection timeout; default 20_000. */
  private long connectionTimeout = 20_000L;

  /** Whether to keep connections alive; default true. */
  private boolean keepAlive = true;

  /** Keep-alive time; default 30_000. */
  private long keepAliveTime = 30_000L;

  /** Keep-alive timeout; default 5_000. */
  private long keepAliveTimeout = 5_000L;

  /** Idle timeout; default 600_000. */
  private long idleTimeout = 600_000L;
}
