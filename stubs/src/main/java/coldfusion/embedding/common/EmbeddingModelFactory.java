// Stands in for the host server: its embedding providers are remote services; here every embeddingModel struct
// gets langchain4j's in-process all-MiniLM-L6-v2 (quantized) model.
package coldfusion.embedding.common;

import coldfusion.ai.embedding.EmbeddingModel;

import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;

public final class EmbeddingModelFactory {
    private static final EmbeddingModelFactory INSTANCE = new EmbeddingModelFactory();
    private EmbeddingModel model;

    public static EmbeddingModelFactory getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(Object config) {
        if (config == null) {
            return null;
        }
        if (model == null) {
            model = new AllMiniLmL6V2QuantizedEmbeddingModel()::embedAll;
        }
        return model;
    }
}
