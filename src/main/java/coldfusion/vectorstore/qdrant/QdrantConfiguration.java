/*
 * Builds a Qdrant-backed LangChain4j embedding store from user settings. getEmbeddingStore parses
 * the URL into host, port and TLS, then initializeCollection opens a gRPC channel with timeouts,
 * keep-alive and a retry policy. It then makes sure the named collection exists, either creating
 * it with the configured dimension and distance or checking that an existing one matches them.
 * Failures are sorted by QdrantVectorStoreClient.classify into vector-store exceptions, and a
 * failed open shuts its channel down. The QdrantClient is kept in a field for later direct calls
 * such as collection deletion, and the API key is cleared after each attempt.
 */
package coldfusion.vectorstore.qdrant;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;
import coldfusion.vectorstore.common.exception.ClientInitializationException;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.qdrant.QdrantEmbeddingStore;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.QdrantGrpcClient;
import io.qdrant.client.grpc.Collections;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Qdrant-specific configuration extending the base VectorStoreConfiguration.
 * Contains Qdrant collection settings and vector index configuration.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class QdrantConfiguration extends VectorStoreConfiguration {

    /**
     * The getter is package-private so QdrantVectorStoreClient can reach the live client for
     * deletion; transient keeps it out of serialization.
     */
    @Getter(AccessLevel.PACKAGE)
    private transient QdrantClient qdrantClient;

    /**
     * Used when no collection name is supplied; it is created on first use if Qdrant lacks it.
     */
    private String collectionName = "default";
    /**
     * The only source of host, port and TLS; parseUrl re-derives them on every getEmbeddingStore
     * call, so changing it takes effect on the next open.
     */
    private String url;
    /**
     * Kept out of equals and hashCode, so two configurations that differ only by key compare
     * equal.
     */
    @EqualsAndHashCode.Exclude
    private String apiKey;

    /**
     * The dimension of the embedding vectors.
     */
    private int dimension;

    /**
     * The metric type used for calculating distances/similarities between vectors.
     */
    private Collections.Distance metricType = Collections.Distance.Cosine;

    /**
     * Connection configuration for the Qdrant client.
     */
    private ConnectionSettings connectionSettings = new ConnectionSettings();

    /**
     * Retry configuration for the Qdrant client.
     */
    private RetrySettings retrySettings = new RetrySettings();

    /**
     * host, port and useTls are derived from url, which is already compared, so they are left out
     * of equality.
     */
    @EqualsAndHashCode.Exclude
    private String host;
    @EqualsAndHashCode.Exclude
    private int port;
    @EqualsAndHashCode.Exclude
    private boolean useTls;

    private static final int DEFAULT_MAX_INBOUND_MESSAGE_SIZE = 64 * 1024 * 1024; // 64MiB

    /**
     * Each call opens a new channel and client and replaces qdrantClient; parseUrl runs first so a
     * bad URL fails before any network work.
     */
    public EmbeddingStore<TextSegment> getEmbeddingStore() {
        parseUrl();

        try {
            return initializeCollection();
        }
        catch (DimensionMismatchException | FieldValidationFailedException e) {
            // Configuration mismatches pass through unchanged so the caller sees the precise
            // dimension or metric error.
            throw e;
        }
        catch (ExecutionException | InterruptedException | TimeoutException e) {
            // ExecutionException goes to classify as it is, while InterruptedException and
            // TimeoutException are first wrapped in a RuntimeException; the original exception is
            // still the one attached to what is thrown.
            Exception wrapped = (e instanceof ExecutionException) ? e : new RuntimeException(e);
            ServiceErrorResult result = QdrantVectorStoreClient.classify(wrapped);

            // An error classify cannot place becomes a generic initialization failure tagged
            // "qdrant".
            if (!result.isClassified()) {
                throw new ClientInitializationException(VectorStoreProvider.QDRANT.name().toLowerCase(), e);
            }

            // A classified error, for example a gRPC UNAUTHENTICATED status mapped to
            // AUTH_FAILURE, is reported against the collection name.
            throw BaseVectorStoreClient.toVectorStoreException(result, getCollectionIdentifier(), e);
        }
        finally {
            // Runs after success and failure alike, so the configuration never holds the key once
            // an open attempt ends.
            this.setApiKey(null);
        }
    }

    EmbeddingStore<TextSegment> initializeCollection() throws ExecutionException, InterruptedException, TimeoutException {
        // Create gRPC Channel with configured connection settings
        NettyChannelBuilder channelBuilder = NettyChannelBuilder.forAddress(getHost(), getPort());

        // Configure TLS
        if (useTls) {
            // Chosen by parseUrl: an https URL gives TLS, while http or any other scheme gives
            // plaintext.
            channelBuilder.useTransportSecurity();
        } else {
            channelBuilder.usePlaintext();
        }

        // Read from the jar manifest of the Qdrant gRPC client package and sent in the user agent
        // with the JVM version.
        String clientVersion = QdrantGrpcClient.Builder.class.getPackage().getImplementationVersion();
        String javaVersion = System.getProperty("java.version");
        String userAgent = "java-client/" + clientVersion + " java/" + javaVersion;
        channelBuilder.userAgent(userAgent);
        
        // Apply connection settings from configuration
        channelBuilder.withOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) getConnectionSettings().getConnectionTimeout());
        // All durations from ConnectionSettings are read as milliseconds.
        channelBuilder.idleTimeout(getConnectionSettings().getIdleTimeout(), TimeUnit.MILLISECONDS);
        channelBuilder.keepAliveWithoutCalls(getConnectionSettings().isKeepAlive());
        channelBuilder.keepAliveTime(getConnectionSettings().getKeepAliveTime(), TimeUnit.MILLISECONDS);
        channelBuilder.keepAliveTimeout(getConnectionSettings().getKeepAliveTimeout(), TimeUnit.MILLISECONDS);
        // Responses larger than 64 MiB are refused by gRPC rather than buffered.
        channelBuilder.maxInboundMessageSize(DEFAULT_MAX_INBOUND_MESSAGE_SIZE);
        
        // Configure retry mechanism
        channelBuilder.enableRetry();
        // The builder's cap limits the maxAttempts set in the service config below, so both come
        // from the same maxRetries value. maxAttempts counts the first call, so it is maxRetries + 1.
        channelBuilder.maxRetryAttempts(getRetrySettings().getMaxRetries() + 1);

        // The retry policy built below applies to every method on the channel.
        channelBuilder.defaultServiceConfig(buildRetryServiceConfig());
        
        // Create the managed channel
        ManagedChannel channel = channelBuilder.build();

        // Create Qdrant client with the configured channel
        QdrantGrpcClient qdrantGrpcClient = (getApiKey() != null)
                ? QdrantGrpcClient.newBuilder(channel, false, false).withApiKey(getApiKey())
                        .withTimeout(Duration.ofMillis(getConnectionSettings().getCallTimeout())).build()
                : QdrantGrpcClient.newBuilder(channel, false, false)
                        .withTimeout(Duration.ofMillis(getConnectionSettings().getCallTimeout())).build();
        // Stored before the collection check, so the field is set even if that check then fails.
        qdrantClient = new QdrantClient(qdrantGrpcClient);

        // The local copy is used for the existence check, creation and the returned store alike.
        String collectionName = getCollectionName();

        try {
            // This wait has no local limit, unlike the 20-second waits for creation and info.
            boolean exists = qdrantClient.collectionExistsAsync(collectionName).get();

            if (exists) {
                validateExistingCollection(qdrantClient, collectionName);
            }
            else {
                // A new collection gets one unnamed vector config; for example dimension 768 with
                // Cosine gives size 768 and Cosine distance. The call fails with TimeoutException
                // after 20 000 ms.
                qdrantClient.createCollectionAsync(Collections.CreateCollection.newBuilder()
                        .setCollectionName(collectionName)
                        .setVectorsConfig(Collections.VectorsConfig.newBuilder()
                                .setParams(Collections.VectorParams.newBuilder()
                                        .setSize(getDimension())
                                        .setDistance(getMetricType())
                                        .build())
                                .build())
                        .build()).get(20000, TimeUnit.MILLISECONDS);
            }
        }
        catch (ExecutionException | InterruptedException | TimeoutException | RuntimeException e) {
            // A failed open shuts its channel down, so no connection or thread outlives it.
            channel.shutdownNow();
            // Rethrowing the original keeps its type for getEmbeddingStore; the RuntimeException
            // branch also covers the unchecked validation errors.
            throw e;
        }

        // Build and return the EmbeddingStore instance using the LangChain4j store.
        return new QdrantEmbeddingStore(qdrantClient, collectionName, "text");
    }

    /**
     * Fetches the collection info within 20 seconds; the comparison itself is done by
     * validateCollectionConfig.
     */
    void validateExistingCollection(QdrantClient client, String collectionName)
            throws ExecutionException, InterruptedException, TimeoutException {
        Collections.CollectionInfo info = client.getCollectionInfoAsync(collectionName).get(20000, TimeUnit.MILLISECONDS);
        validateCollectionConfig(info, collectionName);
    }

    void validateCollectionConfig(Collections.CollectionInfo info, String collectionName) {
        // Reads the vectors config from collection info, then config params.
        Collections.VectorsConfig vectorsConfig = info.getConfig().getParams().getVectorsConfig();

        // Collections set up with named vectors carry a params map instead of single params, so
        // none of the checks below run for them.
        if (!vectorsConfig.hasParams()) {
            return;
        }

        Collections.VectorParams params = vectorsConfig.getParams();

        // Size is checked before distance; for example a 1536-size collection against a configured
        // 768 throws DimensionMismatchException with 1536 and 768, even if the metric also
        // differs.
        if (params.getSize() != getDimension()) {
            throw new DimensionMismatchException("collection", collectionName,
                    (int) params.getSize(), getDimension());
        }

        // For example a collection using Dot while Cosine is configured fails here with a
        // localized METRIC_MISMATCH message.
        if (params.getDistance() != getMetricType()) {
            throw new FieldValidationFailedException(RB.getString(QdrantConfiguration.class,
                    "METRIC_MISMATCH", collectionName, params.getDistance(), getMetricType()));
        }
    }
    

    /**
     * Example: maxRetries 3, initialBackoff 500 and maxBackoff 5000 (ms), multiplier 2 give
     * maxAttempts 4.0, "0.5s", "5.0s" and 2.0. Numbers are doubles and durations are seconds
     * strings, as gRPC's map-form service config expects. Only UNAVAILABLE is retried.
     */
    private Map<String, Object> buildRetryServiceConfig() {
        RetrySettings retry = getRetrySettings();

        Map<String, Object> retryPolicy = Map.of(
                "maxAttempts", (double) (retry.getMaxRetries() + 1),
                "initialBackoff", retry.getInitialBackoff() / 1000.0 + "s",
                "maxBackoff", retry.getMaxBackoff() / 1000.0 + "s",
                "backoffMultiplier", (double) retry.getBackOffMultiplier(),
                "retryableStatusCodes", List.of("UNAVAILABLE"));

        // A name list holding one empty map makes this the default method config for every service
        // and method.
        return Map.of(
                "methodConfig",
                List.of(Map.of(
                        "name", List.of(Map.of()),
                        "retryPolicy", retryPolicy)));
    }

    /**
     * Parses the Qdrant URL to extract host, port, and TLS configuration.
     */
    private void parseUrl() {
        try {
            URI uri = new URI(url);

            // No port is assumed from the scheme, so the URL must state one explicitly.
            if (uri.getPort() == -1 || uri.getHost() == null) {
                throw new IllegalArgumentException();
            }

            host = uri.getHost();
            port = uri.getPort();
            // A scheme of "https", in any case, enables TLS. Any other scheme uses plaintext.
            useTls = uri.getScheme().equalsIgnoreCase("https");
        }
        catch (Exception e) {
            // Every parse failure is logged with the raw URL and then reported as a field
            // validation error, with the cause attached.
            CFLogs.APPLICATION_LOG.error(RB.getString(QdrantConfiguration.class, "URL_PARSING_ERROR", url));
            throw new FieldValidationFailedException(RB.getString(QdrantConfiguration.class, "INVALID_URL"), e);
        }
    }

    @Override
    public String getCollectionIdentifier() {
        // The collection name identifies this store in error results such as those built in
        // getEmbeddingStore.
        return collectionName;
    }

    /**
     * Returns the metric type as a user-friendly string.
     * Maps Qdrant's gRPC Distance enum values to human-readable names.
     */
    public String getMetricTypeAsString() {
        // An unset metric reads as "Cosine", the same as the field's default.
        if (metricType == null) {
            return "Cosine";
        }
        // Only Euclid is renamed. Dot and Manhattan keep their names, and any other constant,
        // Cosine included, maps to "Cosine".
        return switch (metricType) {
            case Euclid -> "Euclidean";
            case Dot -> "Dot";
            case Manhattan -> "Manhattan";
            default -> "Cosine";
        };
    }
}
