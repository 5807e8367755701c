// Stands in for the host server: the type of a vector store client handed to scripts.
package coldfusion.osgi.services;

public interface VectorStoreClient {
}
