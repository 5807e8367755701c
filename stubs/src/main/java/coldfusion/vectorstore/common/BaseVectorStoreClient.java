// Stands in for the host server: the script methods that every vector store client shares,
// run on the store that createClient builds and the configuration's embedding model.
package coldfusion.vectorstore.common;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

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

    protected abstract void doDeleteCollection();

    protected abstract ServiceErrorResult classifyException(Exception ex);

    public VectorStoreConfiguration getConfiguration() {
        return configuration;
    }

    public String add(Map<String, Object> item) {
        return call(() -> store(List.of(item)).get(0));
    }

    public List<String> addAll(List<?> items) {
        return call(() -> store(items));
    }

    /** Structs {id, text, score, metadata}, best first. */
    public List<Map<String, Object>> search(Map<String, Object> query) {
        return call(() -> {
            Object topK = query.get("topK");
            EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                    .queryEmbedding(model().embed(text(query)).content())
                    .maxResults(topK == null ? null : (int) FieldTypecastUtil.INSTANCE.getLongProperty(topK))
                    .build();
            List<Map<String, Object>> results = new ArrayList<>();
            for (EmbeddingMatch<TextSegment> match : store.search(request).matches()) {
                Struct result = new Struct();
                Struct metadata = new Struct();
                metadata.putAll(match.embedded().metadata().toMap());
                result.putAll(Map.of("id", match.embeddingId(), "text", match.embedded().text(),
                                     "score", match.score(), "metadata", metadata));
                results.add(result);
            }
            return results;
        });
    }

    public void delete(String id) {
        run(() -> store.remove(id));
    }

    public void deleteAll(Object ids) {
        run(() -> store.removeAll(((List<?>) ids).stream().map(String::valueOf).toList()));
    }

    public void deleteCollection() {
        run(this::doDeleteCollection);
    }

    private List<String> store(List<?> items) {
        List<String> ids = new ArrayList<>();
        List<TextSegment> segments = new ArrayList<>();
        for (Object each : items) {
            Map<String, Object> item = (Map<String, Object>) each;
            Object id = item.get("id");
            ids.add(id == null ? UUID.randomUUID().toString() : id.toString());
            Object metadata = item.get("metadata");
            segments.add(TextSegment.from(text(item), metadata == null ? new Metadata()
                    : Metadata.from((Map<String, Object>) metadata)));
        }
        store.addAll(ids, model().embedAll(segments).content(), segments);
        return ids;
    }

    private static String text(Map<String, Object> item) {
        Object text = item.get("text");
        if (text == null || text.toString().isBlank()) {
            throw new VectorStoreException("The key text is required.", "Pass the text to store or search for.", null);
        }
        return text.toString();
    }

    private EmbeddingModel model() {
        if (configuration.getEmbeddingModel() == null) {
            throw new VectorStoreException("No embedding model is configured.",
                                           "Set embeddingModel in the vector store configuration.", null);
        }
        return configuration.getEmbeddingModel();
    }

    private void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    private <R> R call(Callable<R> action) {
        try {
            return action.call();
        } catch (Exception e) {
            ServiceErrorResult result = classifyException(e);
            if (!result.isClassified()) {
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
            if (result.hasDirectMessage()) {
                throw new VectorStoreException(result.getMessage(), result.getDetail(), e);
            }
            String collection = configuration.getCollectionIdentifier();
            throw new VectorStoreException(RB.getString(BaseVectorStoreClient.class, result.getMessageKey(), collection),
                                           RB.getString(BaseVectorStoreClient.class, result.getDetailKey(), collection), e);
        }
    }
}
