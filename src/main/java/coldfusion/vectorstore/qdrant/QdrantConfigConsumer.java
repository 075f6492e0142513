/*
 * Turns a user-supplied Qdrant configuration struct into a QdrantConfiguration. For each key it
 * registers, through the inherited put, a setter lambda plus a list of validators. A single
 * instance is created lazily and reused. The nested connection and retry structs are filled
 * through ValidatorFiller with their own consumer maps, and the embedding model struct is resolved
 * through EmbeddingModelFactory. On null, collectionName falls back to "default" and metricType to
 * cosine distance, while url and dimension carry a not-null validator.
 */
package coldfusion.vectorstore.qdrant;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.consumer.VectorStoreConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.UrlValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.embedding.common.EmbeddingModelFactory;

import io.qdrant.client.grpc.Collections.Distance;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class QdrantConfigConsumer extends VectorStoreConfigConsumer<QdrantConfiguration> {

  /**
   * The volatile modifier lets the double-checked lock in getInstance publish a fully constructed
   * instance to other threads.
   */
  private static volatile QdrantConfigConsumer instance;
  /**
   * Shared typecasting helper used by every setter lambda below to convert raw struct values to
   * strings, integers or maps.
   */
  private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

  /** Singleton instance hidden from all, users should get the instance via getInstance() */
  private QdrantConfigConsumer() {
    super();
    // This runs after super(), so the Qdrant keys are added to whatever the base constructor has
    // already set up.
    initializeQdrantSpecificConsumers(); // Add Qdrant-specific validators
  }

  /**
   * The unsynchronized first check avoids locking once the instance exists. The second check
   * inside the lock stops two threads that both saw null from each building an instance.
   */
  public static QdrantConfigConsumer getInstance() {
    if (instance == null) {
      synchronized (QdrantConfigConsumer.class) {
        if (instance == null) {
          instance = new QdrantConfigConsumer();
        }
      }
    }
    return instance;
  }

  private void initializeQdrantSpecificConsumers() {
    // Qdrant metric type values (case-insensitive)
    Set<String> metricTypeValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // The case-insensitive TreeSet lets the enum validator accept, for example, "cosine" or "Dot".
    // For the same reason, getMetricType upper-cases its input before the switch.
    metricTypeValues.addAll(Set.of("COSINE", "EUCLIDEAN", "DOT", "MANHATTAN"));

    // --- Embedding Model ---
    put("embeddingModel",
        new ConsumerValidator<>(
            (config, value) -> {
              // The raw value is cast to a map, and the factory builds the embedding model from
              // that map.
              EmbeddingModel embeddingModel =
                  EmbeddingModelFactory.getInstance().get(typeCaster.getMapProperty(value));
              config.setEmbeddingModel(embeddingModel);
            },
            Collections.singletonList(CFStructValidator.INSTANCE)));

    // --- Collection Name ---
    put("collectionName",
        new ConsumerValidator<>(
            (config, value) -> config.setCollectionName(value != null ? typeCaster.getStringProperty(value) : "default"),
            Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

    // --- URL (Required) ---
    put("url", new ConsumerValidator<>(
        (config, value) -> config.setUrl(typeCaster.getStringProperty(value)),
        Arrays.asList(new Validator[] {
            NotNullValidator.INSTANCE,
            NonEmptyStringValidator.INSTANCE,
            new UrlValidator("url", Set.of("http", "https"))})));

    // --- API Key (Optional; non-empty if present) ---
    put("apiKey",
        new ConsumerValidator<>(
            (config, value) -> config.setApiKey(typeCaster.getStringProperty(value)),
            Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

    // --- Vector Size Dimension ---
    put("dimension",
        new ConsumerValidator<>(
            (config, value) -> config.setDimension(typeCaster.getIntegerProperty(value)),
            Arrays.asList(new Validator[] {
                NotNullValidator.INSTANCE,
                new CFPositiveIntegerValidator("dimension")})));

    // --- Metric Type ---
    put("metricType",
        new ConsumerValidator<>(
            (config, value) -> config.setMetricType(value == null ? Distance.Cosine : getMetricType(typeCaster.getStringProperty(value))),  // Default COSINE
            Collections.singletonList(new EnumValidator(metricTypeValues, "metricType"))));

    // --- Connection Settings ---
    put("connectionSettings",
        new ConsumerValidator<>(
            (config, value) -> {
              // A fresh object starts from its field defaults before the struct's entries are
              // applied through the ConnectionSettings consumer map.
              ConnectionSettings connectionSettings = new ConnectionSettings();
              ValidatorFiller.INSTANCE.fillObject(
                  connectionSettings, typeCaster.getMapProperty(value), ConnectionSettings.getConsumerMap());
              config.setConnectionSettings(connectionSettings);
            },
            Collections.singletonList(CFStructValidator.INSTANCE)));

    // --- Retry Settings ---
    put("retrySettings",
        new ConsumerValidator<>(
            (config, value) -> {
              // Each call builds its own RetrySettings, so two configurations never share a
              // settings object.
              RetrySettings retrySettings = new RetrySettings();
              ValidatorFiller.INSTANCE.fillObject(
                  retrySettings, typeCaster.getMapProperty(value), RetrySettings.getConsumerMap());
              config.setRetrySettings(retrySettings);
            },
            Collections.singletonList(CFStructValidator.INSTANCE)));
  }

  /**
   * Maps a validated metric name to a Qdrant Distance. For example, "euclidean" upper-cases to
   * EUCLIDEAN and yields Distance.Euclid. "COSINE" and any unmatched text fall through to the
   * default, Cosine.
   */
  private Distance getMetricType(String metricTypeStr) {
    return switch (metricTypeStr.toUpperCase()) {
      case "EUCLIDEAN" -> Distance.Euclid;
      case "DOT" -> Distance.Dot;
      case "MANHATTAN" ->  Distance.Manhattan;
      default -> Distance.Cosine;
    };
  }
}
