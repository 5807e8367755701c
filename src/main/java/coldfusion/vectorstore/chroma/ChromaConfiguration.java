/*
 * Holds Chroma connection settings and builds a langchain4j ChromaEmbeddingStore against the v2
 * API from them. getEmbeddingStore copies the API key into chromaApiKey and places it in a
 * thread-local read by ChromaHttpClientBuilderFactory. It then switches the context class loader
 * while the store is built. In finally it clears the thread-local, restores the loader and sets
 * apiKey to null. Failures are sorted by ChromaVectorStoreClient.classify into a
 * VectorStoreException or a ClientInitializationException.
 */
package coldfusion.vectorstore.chroma;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vectorstore.common.BaseVectorStoreClient;
import coldfusion.vectorstore.common.exception.ClientInitializationException;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.chroma.ChromaApiVersion;
import dev.langchain4j.store.embedding.chroma.ChromaEmbeddingStore;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
public class ChromaConfiguration extends VectorStoreConfiguration {
    private String collectionName = "default";
    private String databaseName;   // Chroma database name
    private String tenantName;     // Chroma tenant name

    private String url;
    /**
     * Left out of equals and hashCode, so two configurations that differ only in their key compare
     * equal, both before and after the key is cleared.
     */
    @EqualsAndHashCode.Exclude
    private String apiKey;
    private long   callTimeout = 60000L;
    /**
     * Keeps the key after apiKey is set to null. The package-level getter lets
     * ChromaVectorStoreClient.doDeleteCollection send it as the auth header.
     */
    @Getter(AccessLevel.PACKAGE)
    private transient String chromaApiKey;

    @Override
    public EmbeddingStore<TextSegment> getEmbeddingStore() {
        // The key must be copied here, before the finally block sets apiKey to null, so that later
        // REST calls still have it.
        chromaApiKey = getApiKey();
        Duration timeout = Duration.ofMillis(getCallTimeout());
        ClassLoader originalTccl = Thread.currentThread().getContextClassLoader();
        // The thread-local is set only for a non-empty key. The finally block removes it either
        // way.
        if (!Utils.isNullOrEmptyString(getApiKey())) {
            // Register the API key for the current thread
            ChromaHttpClientBuilderFactory.AUTH_CONFIG.set(
                    new ChromaHttpClientBuilderFactory.AuthConfig("X-Chroma-Token", getApiKey()));
        }
        try {
            // Switch to a CL where the JDK can find the SPI
            Thread.currentThread().setContextClassLoader(ChromaHttpClientBuilderFactory.class.getClassLoader());

            ChromaEmbeddingStore.Builder builder =
                    ChromaEmbeddingStore.builder()
                                        .baseUrl(getUrl())
                                        .collectionName(getCollectionName())
                                        // Add v2-specific fields
                                        .tenantName(getTenantName())
                                        .databaseName(getDatabaseName())
                                        .timeout(timeout)
                                        .apiVersion(ChromaApiVersion.V2);
            return buildStore(builder);
        }
        catch (Exception e) {
            ServiceErrorResult result = ChromaVectorStoreClient.classify(e);
            // When the cause is unrecognised, the exception is wrapped with the lowercase provider
            // name, "chroma".
            if (!result.isClassified()) {
                throw new ClientInitializationException(VectorStoreProvider.CHROMA.name().toLowerCase(), e);
            }
            // A message taken directly from the server error is used as is. Otherwise both
            // resource keys are formatted with the collection identifier.
            if (result.hasDirectMessage()) {
                throw new VectorStoreException(result.getMessage(), result.getDetail(), e);
            }
            String collection = getCollectionIdentifier();
            throw new VectorStoreException(RB.getString(BaseVectorStoreClient.class, result.getMessageKey(), collection),
                                           RB.getString(BaseVectorStoreClient.class, result.getDetailKey(), collection), e);
        } finally {
            // Removing the thread-local stops a reused thread from carrying this key into a later
            // store build.
            ChromaHttpClientBuilderFactory.AUTH_CONFIG.remove();
            // Restore original TCCL
            Thread.currentThread().setContextClassLoader(originalTccl);
            setApiKey(null);
        }
    }

    // Separate method so store creation can be overridden
    EmbeddingStore<TextSegment> buildStore(ChromaEmbeddingStore.Builder builder) {
        return builder.build();
    }

    @Override
    public String getCollectionIdentifier() {
        // A null collection name is reported as "default".
        return collectionName == null ? "default" : collectionName;
    }
}
