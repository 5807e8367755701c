// Stands in for the host server: the embedding model that a configuration names.
package coldfusion.ai.embedding;

public interface EmbeddingModel extends dev.langchain4j.model.embedding.EmbeddingModel {
}
