// Stands in for the host server: the configuration every vector store shares.
package coldfusion.ai.vectorstore.config;

import coldfusion.ai.embedding.EmbeddingModel;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public abstract class VectorStoreConfiguration implements Serializable {
    private EmbeddingModel embeddingModel;

    public abstract EmbeddingStore<TextSegment> getEmbeddingStore();

    public abstract String getCollectionIdentifier();
}
