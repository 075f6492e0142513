package coldfusion.vectorstore.common;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.comparison.IsEqualTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Shared base of the vector store clients. The store is opened through createClient when the
 * client is created, so a client is open from its creation and a failure there reaches the caller.
 * Script pages call the public methods through the subclass's invoke.
 */
public abstract class BaseVectorStoreClient implements VectorStoreClient {

    protected final Logger logger;

    protected final VectorStoreConfiguration configuration;

    private final EmbeddingStore<TextSegment> store;

    protected BaseVectorStoreClient(Logger logger, VectorStoreConfiguration configuration) {
        this.logger = logger;
        this.configuration = configuration;
        this.store = createClient(configuration);
    }

    protected abstract EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration);

    /** Turns an id as the script gives it into the form the store keeps. */
    protected abstract String normalizeId(String id);

    protected abstract void doDeleteCollection();

    protected abstract ServiceErrorResult classifyException(Exception ex);

    public VectorStoreConfiguration getConfiguration() {
        return configuration;
    }

    /** Adds one row {id, text, vector, metadata} and returns its id, the one given or a new UUID. */
    public String add(Map row) {
        return addAll(List.of(row)).get(0);
    }

    /** Adds every row in one store call and returns their ids in order. */
    public List<String> addAll(List rows) {
        List<String> ids = new ArrayList<>();
        List<String> storeIds = new ArrayList<>();
        List<Embedding> embeddings = new ArrayList<>();
        List<TextSegment> segments = new ArrayList<>();
        for (Object item : rows) {
            Map<String, Object> row = Cast._Map(item);
            Object text = row.get("text");
            if (text == null) {
                throw new FieldValidationFailedException(RB.getString(BaseVectorStoreClient.class, "FIELD_REQUIRED", "text"));
            }
            String id = row.get("id") != null ? row.get("id").toString() : UUID.randomUUID().toString();
            ids.add(id);
            storeIds.add(normalizeId(id));
            embeddings.add(embed(text.toString(), row.get("vector")));
            Map<String, Object> metadata = Cast._Map(row.get("metadata"));
            segments.add(TextSegment.from(text.toString(), metadata == null ? new Metadata() : Metadata.from(metadata)));
        }
        call(() -> {
            store.addAll(storeIds, embeddings, segments);
            return null;
        });
        return ids;
    }

    /**
     * Finds the rows nearest to the query's text or vector, as structs {id, text, score, metadata},
     * nearest first. topK, minScore and filter (metadata key to the value it must equal) narrow it.
     */
    public Object[] search(Map query) {
        Object text = query.get("text");
        Object vector = query.get("vector");
        if (text == null && vector == null) {
            throw new FieldValidationFailedException(RB.getString(BaseVectorStoreClient.class, "FIELD_REQUIRED", "text"));
        }
        Object minScore = query.get("minScore");
        EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                .queryEmbedding(embed(Cast._String(text), vector))
                .maxResults(FieldTypecastUtil.INSTANCE.getIntegerProperty(query.get("topK")))
                .minScore(minScore == null ? null : Double.valueOf(minScore.toString()))
                .filter(filter(Cast._Map(query.get("filter"))))
                .build();
        return call(() -> store.search(request)).matches().stream().map(match -> {
            Struct metadata = new Struct();
            metadata.putAll(match.embedded().metadata().toMap());
            Struct row = new Struct();
            row.put("id", match.embeddingId());
            row.put("text", match.embedded().text());
            row.put("score", match.score());
            row.put("metadata", metadata);
            return row;
        }).toArray();
    }

    public void delete(String id) {
        call(() -> {
            store.remove(normalizeId(id));
            return null;
        });
    }

    /** Deletes the rows of an array of ids, or those that a filter struct matches (all for an empty one). */
    public void deleteAll(Object idsOrFilter) {
        if (idsOrFilter instanceof Map) {
            Filter filter = filter(Cast._Map(idsOrFilter));
            call(() -> {
                if (filter == null) {
                    store.removeAll();
                }
                else {
                    store.removeAll(filter);
                }
                return null;
            });
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Object id : Cast._List(idsOrFilter)) {
            ids.add(normalizeId(id.toString()));
        }
        call(() -> {
            store.removeAll(ids);
            return null;
        });
    }

    public void deleteCollection() {
        call(() -> {
            doDeleteCollection();
            return null;
        });
    }

    private Embedding embed(String text, Object vector) {
        if (vector != null) {
            List<?> values = Cast._List(vector);
            float[] floats = new float[values.size()];
            for (int i = 0; i < floats.length; i++) {
                floats[i] = ((Number) values.get(i)).floatValue();
            }
            return Embedding.from(floats);
        }
        EmbeddingModel model = configuration.getEmbeddingModel();
        if (model == null) {
            throw new FieldValidationFailedException(RB.getString(BaseVectorStoreClient.class, "FIELD_REQUIRED", "vector"));
        }
        return model.embed(text).content();
    }

    /** All of the struct's metadata keys must equal their values; null for no struct or an empty one. */
    private static Filter filter(Map<String, Object> struct) {
        Filter filter = null;
        if (struct != null) {
            for (Map.Entry<String, Object> entry : struct.entrySet()) {
                Filter equal = new IsEqualTo(entry.getKey(), entry.getValue());
                filter = filter == null ? equal : filter.and(equal);
            }
        }
        return filter;
    }

    /** Runs a store call; its failure becomes a VectorStoreException as classifyException reads it. */
    private <T> T call(Supplier<T> storeCall) {
        try {
            return storeCall.get();
        }
        catch (RuntimeException e) {
            throw toVectorStoreException(classifyException(e), configuration.getCollectionIdentifier(), e);
        }
    }

    /**
     * A direct message is used verbatim. Otherwise the message and detail come from this class's
     * resource keys, formatted with the collection and the cause's message.
     */
    public static VectorStoreException toVectorStoreException(ServiceErrorResult result, String collection,
            Throwable cause) {
        if (result.hasDirectMessage()) {
            return new VectorStoreException(result.getMessage(), result.getDetail(), cause);
        }
        return new VectorStoreException(
                RB.getString(BaseVectorStoreClient.class, result.getMessageKey(), collection),
                RB.getString(BaseVectorStoreClient.class, result.getDetailKey(), collection, cause.getMessage()), cause);
    }
}
