package coldfusion.embedding.common;

import coldfusion.ai.embedding.EmbeddingModel;

import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;

import java.util.Map;

/**
 * Stand-in for the host server's factory of embedding models. No embedding provider's service is
 * reachable here, so every struct gets langchain4j's in-process all-MiniLM-L6-v2 model (384
 * dimensions), one shared instance; a null struct gets no model.
 */
public final class EmbeddingModelFactory {

    private static final EmbeddingModelFactory INSTANCE = new EmbeddingModelFactory();

    private EmbeddingModel model;

    public static EmbeddingModelFactory getInstance() {
        return INSTANCE;
    }

    public synchronized EmbeddingModel get(Map<?, ?> modelStruct) {
        if (modelStruct == null) {
            return null;
        }
        if (model == null) {
            model = new MiniLm();
        }
        return model;
    }

    private static final class MiniLm extends AllMiniLmL6V2EmbeddingModel implements EmbeddingModel {
    }
}
