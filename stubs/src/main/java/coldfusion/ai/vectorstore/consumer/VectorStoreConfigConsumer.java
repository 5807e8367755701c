// Stands in for the host server: the configuration keys of a vector store with their validators and setters.
package coldfusion.ai.vectorstore.consumer;

import coldfusion.cloud.util.ConsumerValidator;

import java.util.LinkedHashMap;

public class VectorStoreConfigConsumer<T> extends LinkedHashMap<String, ConsumerValidator<T>> {
}
