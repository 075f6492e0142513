/*
 * Runs the Qdrant client end to end against one QdrantStandIn server, started before all tests
 * with an API key and closed after the last. Each test opens a client on its own collection
 * through the provider. It then calls methods by name through Invokable.invoke, as a script page
 * would. The asserts cover id normalization, search ranking, filters, deletes, and how failures
 * become VectorStoreException or field errors.
 */
package coldfusion.vectorstore.qdrant;

import static coldfusion.vectorstore.qdrant.QdrantConfigurationTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.Struct;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import qdrant.QdrantStandIn;

class QdrantVectorStoreClientTest {

    /**
     * A 35-character id with one hyphen fewer than a UUID. The store keeps it as
     * abcdef01-2345-6789-abcd-ef0123456789, and search returns that form while add returns the id
     * as given.
     */
    private static final String CF_ID = "ABCDEF01-2345-6789-ABCDEF0123456789";

    private static QdrantStandIn qdrant;

    private final QdrantVectorStoreClientProvider provider = new QdrantVectorStoreClientProvider();

    @BeforeAll
    static void startQdrant() throws Exception {
        qdrant = new QdrantStandIn(0, "secret");
    }

    @AfterAll
    static void stopQdrant() {
        qdrant.close();
    }

    /**
     * The extra pairs go in first and the fixed settings after, so a pair in more cannot override
     * url, apiKey, collectionName, dimension or metricType.
     */
    private Invokable open(int port, String apiKey, String collection, int dimension, String metric, Object... more) {
        Struct config = struct(more);
        config.putAll(struct("url", "http://localhost:" + port, "apiKey", apiKey, "collectionName", collection,
                "dimension", dimension, "metricType", metric));
        return (Invokable) provider.getServiceClient(provider.getConfiguration(config));
    }

    private Invokable open(String collection, Object... more) {
        return open(qdrant.getPort(), "secret", collection, 3, "cosine", more);
    }

    private static Object call(Invokable client, String method, Object... args) throws Throwable {
        return client.invoke(method, args, null);
    }

    private static String message(Class<? extends Throwable> type, Executable executable) {
        return assertThrows(type, executable).getMessage();
    }

    /** Rows A (the 35-character id), B, C and D, with their own vectors and an integer n in their metadata. */
    private static List<?> addRows(Invokable client) throws Throwable {
        assertEquals(CF_ID, call(client, "add", struct("id", CF_ID, "text", "A", "vector", List.of(1, 0, 0),
                "metadata", struct("n", 1))));
        // The cast makes the array a single argument to addAll instead of spreading its three
        // structs over the varargs. The returned list holds only the ids of B, C and D.
        return (List<?>) call(client, "addAll", (Object) new Object[] {
            struct("text", "B", "vector", List.of(0, 1, 0), "metadata", struct("n", 2)),
            struct("text", "C", "vector", List.of(0, 0, 1), "metadata", struct("n", 2)),
            struct("text", "D", "vector", List.of(1, 1, 0), "metadata", struct("n", 3))});
    }

    private static List<Object> texts(Invokable client, Struct query) throws Throwable {
        return Arrays.stream((Object[]) call(client, "search", query)).map(row -> ((Struct) row).get("text")).toList();
    }

    @Test
    void openingCreatesTheCollectionThenValidatesIt() {
        // The first open creates the collection, and the second finds it and validates it.
        open("checked");
        open("checked", "retrySettings", struct("maxRetries", 1));
        // Reopening with dimension 4 fails because the collection holds 3-wide vectors.
        assertThrows(DimensionMismatchException.class, () -> open(qdrant.getPort(), "secret", "checked", 4, "cosine"));
        QdrantConfiguration wider = (QdrantConfiguration) provider.getConfiguration(struct("url", "http://localhost:"
                + qdrant.getPort(), "apiKey", "secret", "collectionName", "checked", "dimension", 4));
        assertThrows(DimensionMismatchException.class, wider::getEmbeddingStore);
        // After that failure the gRPC channel must already be shut down, so a failed open leaves
        // no connection behind.
        assertTrue(wider.getQdrantClient().grpcClient().channel().isShutdown());
        // The same dimension with another metric is a field error that names the collection's
        // actual metric.
        assertTrue(message(FieldValidationFailedException.class,
                () -> open(qdrant.getPort(), "secret", "checked", 3, "dot")).contains("uses the metric Cosine"));
    }

    @Test
    void openingFailsOnNoServerOrAWrongApiKey() throws Exception {
        // Binding port 0 takes a free port and closing the socket releases it, so no server is
        // expected there and the open reports unavailable.
        int unused;
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        assertTrue(message(VectorStoreException.class, () -> open(unused, "secret", "any", 3, "cosine"))
                .contains("unavailable"));
        assertTrue(message(VectorStoreException.class, () -> open(qdrant.getPort(), "wrong", "any", 3, "cosine"))
                .contains("refused the credentials"));
    }

    @Test
    void addsRowsAndSearchesByVector() throws Throwable {
        Invokable client = open("vectors");
        List<?> ids = addRows(client);
        assertEquals(3, ids.size());

        Struct nearest = (Struct) ((Object[]) call(client, "search", struct("vector", List.of(1, 0, 0), "topK", 4)))[0];
        // Search returns the normalized store id, and the integer 1 in the metadata comes back as
        // a Long.
        assertEquals("abcdef01-2345-6789-abcd-ef0123456789", nearest.get("id"));
        assertEquals("A", nearest.get("text"));
        assertEquals(1.0, (Double) nearest.get("score"), 1e-6);
        assertEquals(1L, ((Struct) nearest.get("metadata")).get("n"));

        // Against (3,2,1) the cosines are D 0.94, A 0.80, B 0.53 and C 0.27, which gives this
        // order. On the next line, minScore 0.8 keeps only D and A.
        assertEquals(List.of("D", "A", "B", "C"), texts(client, struct("vector", List.of(3, 2, 1), "topK", 4)));
        assertEquals(List.of("D", "A"), texts(client, struct("vector", List.of(3, 2, 1), "minScore", 0.8)));
        // The filter leaves B and C, both with n 2. The query (0,1,0) matches B exactly and C not
        // at all, and topK 1 keeps B.
        assertEquals(List.of("B"), texts(client, struct("vector", List.of(0, 1, 0), "filter", struct("n", 2), "topK", 1)));
    }

    @Test
    void embedsTextWithTheModelThatTheStructNames() throws Throwable {
        Invokable client = open(qdrant.getPort(), "secret", "texts", 384, "cosine", "embeddingModel", struct("provider", "any"));
        call(client, "addAll", List.of(struct("text", "The cat sleeps on the sofa", "metadata", struct("kind", "pet")),
                struct("text", "Stock markets fell sharply today", "metadata", struct("kind", "finance"))));

        assertEquals(List.of("The cat sleeps on the sofa", "Stock markets fell sharply today"),
                texts(client, struct("text", "a kitten is napping", "topK", 2)));
        // The filter keeps only the finance row, so it is returned even though the cat row is the
        // closer match.
        assertEquals(List.of("Stock markets fell sharply today"),
                texts(client, struct("text", "a kitten is napping", "filter", struct("kind", "finance"))));
    }

    @Test
    void rowsNeedTextAndAVectorWithoutAModel() {
        Invokable client = open("rules");
        // addAll checks text before anything else, so a row with a vector but no text fails on
        // text.
        assertTrue(message(FieldValidationFailedException.class, () -> call(client, "add", struct("vector", List.of(1, 0, 0))))
                .contains("text"));
        // With text but no vector and no model in the configuration, embedding fails on the vector
        // field.
        assertTrue(message(FieldValidationFailedException.class, () -> call(client, "add", struct("text", "no vector")))
                .contains("vector"));
        assertTrue(message(FieldValidationFailedException.class, () -> call(client, "search", struct("topK", 1)))
                .contains("text"));
    }

    @Test
    void deletesByIdByIdsAndByFilter() throws Throwable {
        Invokable client = open("deletes");
        List<?> ids = addRows(client);
        Struct all = struct("vector", List.of(3, 2, 1), "topK", 10);

        // CF_ID is passed in its 35-character form; delete normalizes it, so row A is removed.
        call(client, "delete", CF_ID);
        assertEquals(List.of("D", "B", "C"), texts(client, all));
        // ids.get(0) is the id that addAll gave B.
        call(client, "deleteAll", List.of(ids.get(0)));
        assertEquals(List.of("D", "C"), texts(client, all));
        // A struct argument is read as a filter rather than a list of ids, and n 2 now matches
        // only C.
        call(client, "deleteAll", struct("n", 2));
        assertEquals(List.of("D"), texts(client, all));
    }

    @Test
    void deleteCollectionLeavesNoCollection() throws Throwable {
        Invokable client = open("dropped");
        call(client, "deleteCollection");
        // Once the collection is gone the store call fails, and the error is reported through the
        // COLLECTION_NOT_FOUND messages formatted with the collection name.
        assertTrue(message(VectorStoreException.class, () -> call(client, "add", struct("text", "A", "vector", List.of(1, 0, 0))))
                .contains("collection dropped was not found"));
    }

    @Test
    void invokeDispatchesByNameAndArgumentCount() throws Throwable {
        Invokable client = open("invoked");
        // invoke matches methods by name and argument count. getConfiguration with no arguments
        // returns the client's own configuration object, while an unknown name or an extra
        // argument throws UnsupportedBaseTypeException.
        assertSame(((QdrantVectorStoreClient) client).getConfiguration(), call(client, "getConfiguration"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "upsert", struct()));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "getConfiguration", "extra"));
    }
}
