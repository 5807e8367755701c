/*
 * Drives ChromaVectorStoreClientProvider.getConfiguration with script structs. It checks that each
 * key reaches its ChromaConfiguration getter, that keys left out get defaults, and that refused
 * values raise IllegalArgumentException with the key named in the message. The struct helper is
 * also used by ChromaVectorStoreClientTest.
 */
package coldfusion.vectorstore.chroma;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChromaConfigurationTest {

    private final ChromaVectorStoreClientProvider provider = new ChromaVectorStoreClientProvider();

    /**
     * Builds a case-insensitive Struct from alternating keys and values. An odd count of arguments
     * throws ArrayIndexOutOfBoundsException on the last key, and a non-String key fails the cast.
     */
    static Struct struct(Object... pairs) {
        Struct struct = new Struct();
        for (int i = 0; i < pairs.length; i += 2) {
            struct.put((String) pairs[i], pairs[i + 1]);
        }
        return struct;
    }

    @Test
    void fillsEveryFieldAndAppliesDefaults() {
        // The key URL in capitals is still found because Struct ignores case, and the extra
        // provider key raises no error. callTimeout is passed as the string 5000 and read back as
        // the long 5000.
        ChromaConfiguration config = (ChromaConfiguration) provider.getConfiguration(struct(
                "URL", "http://localhost:8000", "collectionName", "docs", "databaseName", "db1", "tenantName", "t1",
                "callTimeout", "5000", "apiKey", "secret", "embeddingModel", struct("provider", "any"), "provider", "chroma"));
        assertEquals("http://localhost:8000", config.getUrl());
        assertEquals("docs", config.getCollectionName());
        assertEquals("db1", config.getDatabaseName());
        assertEquals("t1", config.getTenantName());
        assertEquals(5000L, config.getCallTimeout());
        assertEquals("secret", config.getApiKey());
        // Embedding one word checks that the embeddingModel struct was turned into a model that
        // works, whatever the struct holds.
        assertNotNull(config.getEmbeddingModel().embed("hello").content());

        ChromaConfiguration defaults = (ChromaConfiguration) provider.getConfiguration(struct("url", "https://chroma.example"));
        assertEquals("default", defaults.getCollectionName());
        assertEquals(60000L, defaults.getCallTimeout());
        assertNull(defaults.getEmbeddingModel());
        assertNull(defaults.getApiKey());
    }

    @Test
    void refusesInvalidValuesNamingTheKey() {
        // Each entry pairs the key the error must name with a struct that breaks it. The cases
        // are: no url, an ftp url, a blank collection name, a zero timeout, and a plain string
        // where a struct is required.
        List<Map.Entry<String, Struct>> cases = List.of(
                Map.entry("url", struct("collectionName", "docs")),
                Map.entry("url", struct("url", "ftp://localhost:8000")),
                Map.entry("collectionName", struct("url", "http://localhost:8000", "collectionName", " ")),
                Map.entry("callTimeout", struct("url", "http://localhost:8000", "callTimeout", 0)),
                Map.entry("embeddingModel", struct("url", "http://localhost:8000", "embeddingModel", "model")));
        for (Map.Entry<String, Struct> bad : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                                      () -> provider.getConfiguration(bad.getValue()), bad.getKey());
            // Looking for the quoted key, such as 'url', ensures the message names the key rather
            // than merely containing the word.
            assertTrue(e.getMessage().contains("'" + bad.getKey() + "'"), e.getMessage());
        }
    }
}
