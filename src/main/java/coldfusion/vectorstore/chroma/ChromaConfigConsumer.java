/*
 * Maps each Chroma configuration key to a setter paired with a list of validators, so a generic
 * filler can copy a configuration struct into a ChromaConfiguration. One lazily created instance
 * holds these mappings, and its private constructor adds them once to the map it inherits, through
 * put. Several setters fall back to the same defaults that ChromaConfiguration's fields start
 * with.
 */
package coldfusion.vectorstore.chroma;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.consumer.VectorStoreConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFPositiveLongValidator;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.UrlValidator;
import coldfusion.embedding.common.EmbeddingModelFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class ChromaConfigConsumer extends VectorStoreConfigConsumer<ChromaConfiguration> {

    /**
     * Declared volatile so that the double-checked locking in getInstance never lets another
     * thread see a reference to a half-built instance.
     */
    private static volatile ChromaConfigConsumer instance;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private ChromaConfigConsumer() {
        initializeChromaSpecificConsumers();
    }

    /**
     * The outer check avoids taking the lock once the instance exists. The inner check stops two
     * threads that both saw null from each building an instance.
     */
    public static ChromaConfigConsumer getInstance() {
        if (instance == null) {
            synchronized (ChromaConfigConsumer.class) {
                if (instance == null) {
                    instance = new ChromaConfigConsumer();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize the Chroma-specific configuration consumers
     */
    private void initializeChromaSpecificConsumers() {
        put("embeddingModel",
            new ConsumerValidator<ChromaConfiguration>((config, value) -> {
                // The struct value is handed to EmbeddingModelFactory, and the result is cast to
                // EmbeddingModel. The only validator listed for this key is CFStructValidator.
                EmbeddingModel embeddingModel = (EmbeddingModel) EmbeddingModelFactory.getInstance().get(value);
                config.setEmbeddingModel(embeddingModel);
            }, Collections.singletonList(CFStructValidator.INSTANCE)));

        put("collectionName",
            new ConsumerValidator<ChromaConfiguration>((config, value) -> config.setCollectionName(
                    value != null ? typeCaster.getStringProperty(value) : "default"),
                                                       Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

        put("databaseName",
            new ConsumerValidator<ChromaConfiguration>((config, value) -> config.setDatabaseName(
                    typeCaster.getStringProperty(value)),
                                                       Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

        put("tenantName",
            new ConsumerValidator<ChromaConfiguration>((config, value) -> config.setTenantName(
                    typeCaster.getStringProperty(value)),
                                                       Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

        put("url",
            new ConsumerValidator<ChromaConfiguration>((config, value) -> config.setUrl(
                    typeCaster.getStringProperty(value)),
                                                       Arrays.asList(NotNullValidator.INSTANCE,
                                                                     NonEmptyStringValidator.INSTANCE,
                                                                     new UrlValidator("url", Set.of("http", "https")))));

        put("callTimeout",
            new ConsumerValidator<ChromaConfiguration>(
                    (config, value) -> config.setCallTimeout(value == null ?
                            60000L :
                            typeCaster.getLongProperty(value)),
                    Collections.singletonList(new CFPositiveLongValidator("callTimeout"))));

        // The stored key lasts only until ChromaConfiguration.getEmbeddingStore, which copies it
        // into chromaApiKey and then sets apiKey to null.
        put("apiKey",
            new ConsumerValidator<ChromaConfiguration>((config, value) -> config.setApiKey(
                    typeCaster.getStringProperty(value)),
                                                       Collections.singletonList(NonEmptyStringValidator.INSTANCE)));
    }
}
