// Plays the host server: starts the plug-in in an embedded Felix framework, then stores and searches
// texts through a Chroma client's invoke, as a script would. Arguments: [url [text ...]].
package coldfusion.example;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.vectorstore.chroma.BundleActivator;
import coldfusion.vectorstore.chroma.ChromaHttpClientBuilderFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class ChromaExample {
    public static void main(String[] args) throws Throwable {
        System.setProperty("langchain4j.http.clientBuilderFactory", ChromaHttpClientBuilderFactory.class.getName());
        Felix framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                                           Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        BundleContext context = framework.getBundleContext();
        BundleActivator activator = new BundleActivator();
        activator.start(context);
        try {
            VectorStoreSpi provider = ServiceFactory.getVectorStoreService(true).getServiceProvider(VectorStoreProvider.CHROMA);
            Struct config = new Struct();
            config.put("url", args.length > 0 ? args[0] : "http://localhost:8000");
            config.put("tenantName", "example_tenant");
            config.put("databaseName", "example_database");
            config.put("collectionName", "example_texts");
            config.put("embeddingModel", new Struct());
            Invokable client = (Invokable) provider.getServiceClient(provider.getConfiguration(config));
            List<String> texts = args.length > 1 ? Arrays.asList(args).subList(1, args.length)
                    : List.of("Chroma stores embeddings of texts.", "The cat sleeps on the warm windowsill.");
            for (String text : texts) {
                Struct item = new Struct();
                item.put("text", text);
                client.invoke("add", new Object[]{item}, null);
            }
            Struct query = new Struct();
            query.put("text", texts.get(0));
            for (Object match : (List<?>) client.invoke("search", new Object[]{query}, null)) {
                System.out.printf("%.4f  %s%n", ((Map<?, ?>) match).get("score"), ((Map<?, ?>) match).get("text"));
            }
            client.invoke("deleteCollection", null, null);
        } finally {
            activator.stop(context);
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
