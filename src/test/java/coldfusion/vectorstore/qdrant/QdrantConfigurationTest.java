/*
 * Tests the Qdrant configuration and the error classification without a server. The provider's
 * getConfiguration turns structs into QdrantConfiguration objects, validating required fields and
 * filling defaults. The url's form is only checked when getEmbeddingStore opens the store. The
 * classify cases wrap gRPC statuses and socket exceptions in other exceptions and check which
 * shared ServiceErrorResult constant QdrantVectorStoreClient.classify picks.
 */
package coldfusion.vectorstore.qdrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Struct;

import io.grpc.Status;
import io.qdrant.client.grpc.Collections.Distance;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class QdrantConfigurationTest {

    private final QdrantVectorStoreClientProvider provider = new QdrantVectorStoreClientProvider();

    /**
     * Builds a struct from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. The client
     * test imports this helper too.
     */
    static Struct struct(Object... pairs) {
        Struct struct = new Struct();
        for (int i = 0; i < pairs.length; i += 2) {
            struct.put((String) pairs[i], pairs[i + 1]);
        }
        return struct;
    }

    private QdrantConfiguration configuration(Struct struct) {
        return (QdrantConfiguration) provider.getConfiguration(struct);
    }

    @Test
    void fillsFromAStructWithKeysInAnyCaseAndDefaults() {
        // Keys come in mixed case, 384.0 arrives as a double, CALLTIMEOUT as the string "1500" and
        // keepAlive as "no". The asserts show each is coerced (384, 1500, false) and that unset
        // fields take defaults: collection "default", no embedding model, a 20000 connection
        // timeout and a 200 initial backoff.
        QdrantConfiguration config = configuration(struct("URL", "http://localhost:6334", "Dimension", 384.0,
                "metrictype", "dot", "connectionSettings", struct("CALLTIMEOUT", "1500", "keepAlive", "no"),
                "retrySettings", struct("maxRetries", 5)));

        assertEquals("http://localhost:6334", config.getUrl());
        assertEquals(384, config.getDimension());
        assertEquals(Distance.Dot, config.getMetricType());
        assertEquals("default", config.getCollectionName());
        assertNull(config.getEmbeddingModel());
        assertEquals(1500, config.getConnectionSettings().getCallTimeout());
        assertFalse(config.getConnectionSettings().isKeepAlive());
        assertEquals(20_000, config.getConnectionSettings().getConnectionTimeout());
        assertEquals(5, config.getRetrySettings().getMaxRetries());
        assertEquals(200, config.getRetrySettings().getInitialBackoff());
    }

    @Test
    void rejectsAMissingUrlAnUnknownMetricAndDimensionZero() {
        // Each map key names the bad field its struct carries (no url, the metric hamming,
        // dimension 0), and the thrown message must contain that name.
        Map.of("url", struct("dimension", 384),
                "metricType", struct("url", "http://localhost:6334", "dimension", 384, "metricType", "hamming"),
                "dimension", struct("url", "http://localhost:6334", "dimension", 0))
                .forEach((field, struct) -> assertTrue(assertThrows(FieldValidationFailedException.class,
                        () -> provider.getConfiguration(struct)).getMessage().contains(field), field));
    }

    @Test
    void urlNeedsAPortAndHttpsInAnyCaseTurnsTlsOn() {
        // getConfiguration accepts a url without a port; the check fails only when
        // getEmbeddingStore opens the store.
        QdrantConfiguration noPort = configuration(struct("url", "http://localhost", "dimension", 3));
        assertTrue(assertThrows(FieldValidationFailedException.class, noPort::getEmbeddingStore)
                .getMessage().contains("host and a port"));

        // Opening on port 1 throws a VectorStoreException, yet the upper-case HTTPS scheme has
        // still set useTls.
        QdrantConfiguration tls = configuration(struct("url", "HTTPS://localhost:1", "dimension", 3));
        assertThrows(VectorStoreException.class, tls::getEmbeddingStore);
        assertTrue(tls.isUseTls());
    }

    @Test
    void classifiesGrpcStatusesAndSocketCauses() {
        // Each status is wrapped in an ExecutionException, so classify has to search the cause
        // chain. PERMISSION_DENIED and UNAUTHENTICATED both map to AUTH_FAILURE.
        Map.of(Status.UNAVAILABLE, ServiceErrorResult.SERVER_UNAVAILABLE,
                Status.NOT_FOUND, ServiceErrorResult.COLLECTION_NOT_FOUND,
                Status.DEADLINE_EXCEEDED, ServiceErrorResult.TIMEOUT,
                Status.PERMISSION_DENIED, ServiceErrorResult.AUTH_FAILURE,
                Status.UNAUTHENTICATED, ServiceErrorResult.AUTH_FAILURE,
                Status.RESOURCE_EXHAUSTED, ServiceErrorResult.RATE_LIMITED)
                .forEach((status, result) -> assertSame(result,
                        QdrantVectorStoreClient.classify(new ExecutionException(status.asRuntimeException())), status.toString()));

        // A status with no fixed mapping still counts as classified, but it carries its
        // description as a direct message, which toVectorStoreException uses verbatim instead of
        // resource keys.
        ServiceErrorResult other = QdrantVectorStoreClient.classify(
                new RuntimeException(Status.INVALID_ARGUMENT.withDescription("bad vector").asRuntimeException()));
        assertTrue(other.isClassified() && other.hasDirectMessage());
        assertEquals("bad vector", other.getMessage());

        assertSame(ServiceErrorResult.SERVER_UNAVAILABLE, QdrantVectorStoreClient.classify(new RuntimeException(new ConnectException())));
        assertSame(ServiceErrorResult.SERVER_UNAVAILABLE, QdrantVectorStoreClient.classify(new RuntimeException(new UnknownHostException())));
        assertSame(ServiceErrorResult.TIMEOUT, QdrantVectorStoreClient.classify(new RuntimeException(new SocketTimeoutException())));
        // A cause chain with no known status or socket exception falls back to UNKNOWN, the only
        // one of these constants built as unclassified.
        assertSame(ServiceErrorResult.UNKNOWN, QdrantVectorStoreClient.classify(new RuntimeException("other")));
    }
}
