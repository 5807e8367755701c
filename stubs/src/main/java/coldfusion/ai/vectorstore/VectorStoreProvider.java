// Stands in for the host server: the vector store providers.
package coldfusion.ai.vectorstore;

public enum VectorStoreProvider {
    CHROMA
}
