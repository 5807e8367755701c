/*
 * Entry point that the server reaches through VectorStoreSpi. getConfiguration turns a CFML struct
 * into a ChromaConfiguration by running the shared ChromaConfigConsumer's validators and setters
 * over it. getServiceClient wraps the given configuration in a new ChromaVectorStoreClient on each
 * call.
 */
package coldfusion.vectorstore.chroma;

import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

public class ChromaVectorStoreClientProvider implements VectorStoreSpi {

    @Override
    public VectorStoreClient getServiceClient(VectorStoreConfiguration vectorStoreConfiguration) {
        return new ChromaVectorStoreClient(vectorStoreConfiguration);
    }

    @Override
    public VectorStoreConfiguration getConfiguration(Struct configStruct) {
        // A new configuration starts from its field defaults, "default" collection and 60000 ms
        // timeout, before the struct values are applied.
        ChromaConfiguration vectorStoreConfiguration = new ChromaConfiguration();
        ValidatorFiller.INSTANCE.fillObject(vectorStoreConfiguration, configStruct,
                                            ChromaConfigConsumer.getInstance());
        return vectorStoreConfiguration;
    }

}
