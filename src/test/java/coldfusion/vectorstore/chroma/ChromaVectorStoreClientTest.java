/*
 * Exercises ChromaVectorStoreClient end to end. Most tests need a running Chroma server at the
 * chroma.url system property, by default localhost port 8000. One test uses a local JDK HttpServer
 * and a closed port to check the authentication and unavailable-server errors. The last test calls
 * the static classify directly. Clients come from the provider, and their script methods are
 * called by name through invoke, as scripts do. collectionStatus reads Chroma's REST API directly
 * to confirm which collections exist.
 */
package coldfusion.vectorstore.chroma;

import static coldfusion.vectorstore.chroma.ChromaConfigurationTest.struct;
import static org.junit.jupiter.api.Assertions.*;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.exception.HttpException;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ChromaVectorStoreClientTest {

    /**
     * Read once when the class loads, so a different server must be given with -Dchroma.url when
     * the test JVM starts.
     */
    private static final String URL = System.getProperty("chroma.url", "http://localhost:8000");
    private final ChromaVectorStoreClientProvider provider = new ChromaVectorStoreClientProvider();

    /**
     * Every config built here names test_tenant and test_database and passes an empty
     * embeddingModel struct so the client gets an embedding model; apiKey may be null.
     */
    private ChromaConfiguration config(String url, String collection, String apiKey) {
        return (ChromaConfiguration) provider.getConfiguration(struct(
                "url", url, "tenantName", "test_tenant", "databaseName", "test_database",
                "collectionName", collection, "apiKey", apiKey, "embeddingModel", new Struct()));
    }

    /**
     * Asks Chroma for the collection without going through the client under test, so 200 means it
     * exists and 404 that it doesn't. The path always uses the fixed test tenant and database.
     */
    private static int collectionStatus(String collection) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                URL + "/api/v2/tenants/test_tenant/databases/test_database/collections/" + collection)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * The text a client error should carry: the bundle message for key beside
     * BaseVectorStoreClient, with the collection name filled in.
     */
    private static String expected(String key, String collection) {
        return RB.getString(BaseVectorStoreClient.class, key, collection);
    }

    @Test
    void connectCreatesTheCollectionAndKeepsTheKeyAside() throws Throwable {
        ChromaConfiguration config = config(URL, "connect_test", "secret");
        // The collection exists right after getServiceClient returns, so connecting creates it
        // before any add.
        ChromaVectorStoreClient client = (ChromaVectorStoreClient) provider.getServiceClient(config);
        assertEquals(200, collectionStatus("connect_test"));
        // After connecting, the key is no longer returned by the shared getApiKey but only by
        // getChromaApiKey.
        assertNull(config.getApiKey());
        assertEquals("secret", config.getChromaApiKey());
        // A method without arguments is invoked with a null argument array. The second client
        // names no tenant or database, which checks that a collection can also be created and
        // deleted without them.
        client.invoke("deleteCollection", null, null);
        ((ChromaVectorStoreClient) provider.getServiceClient(provider.getConfiguration(struct("url", URL,
                "collectionName", "no_tenant_test", "embeddingModel", new Struct())))).invoke("deleteCollection", null, null);
    }

    @Test
    void connectSendsTheTokenAndReportsRefusalAndAbsence() throws Exception {
        // The handler runs on the server's thread, so the seen header is passed back through an
        // AtomicReference.
        AtomicReference<String> token = new AtomicReference<>();
        // Port 0 lets the system choose a free port. The handler answers every request with 401
        // and no body, which is what length -1 means.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            token.set(exchange.getRequestHeaders().getFirst("X-Chroma-Token"));
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            VectorStoreException e = assertThrows(VectorStoreException.class,
                                                  () -> provider.getServiceClient(config(url, "auth_test", "key-1")));
            // The key reached the server as the X-Chroma-Token header before the 401 was reported
            // as AUTH_FAILURE.
            assertEquals("key-1", token.get());
            assertEquals(expected("AUTH_FAILURE", "auth_test"), e.getMessage());
        } finally {
            server.stop(0);
        }
        // A port bound and then released by this ServerSocket is very likely free, so a connection
        // to it is refused and should be reported as SERVER_UNAVAILABLE.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        VectorStoreException e = assertThrows(VectorStoreException.class,
                () -> provider.getServiceClient(config("http://127.0.0.1:" + freePort, "down_test", null)));
        assertEquals(expected("SERVER_UNAVAILABLE", "down_test"), e.getMessage());
    }

    @Test
    void scriptMethodsStoreSearchAndDelete() throws Throwable {
        ChromaConfiguration config = config(URL, "methods_test", null);
        ChromaVectorStoreClient client = (ChromaVectorStoreClient) provider.getServiceClient(config);
        try {
            // add returns the id of the stored entry; none is given here, so the returned id is
            // kept to compare with search results.
            String fox = (String) client.invoke("add", new Object[]{struct("text", "The fox jumps over the fence", "metadata", Map.of("source", "zoo"))}, null);
            // addAll keeps the given id rates for the first item and returns the ids in input
            // order.
            List<?> ids = (List<?>) client.invoke("addAll", new Object[]{List.of(
                    struct("text", "Interest rates rose again this quarter", "id", "rates"),
                    struct("text", "Bake the bread for forty minutes"))}, null);
            assertEquals("rates", ids.get(0));
            assertSame(config, client.invoke("getConfiguration", new Object[0], null));

            // topK 2 limits the three stored texts to the two nearest, and the fox text must rank
            // first for a fox query.
            List<?> found = (List<?>) client.invoke("search", new Object[]{struct("text", "a fox jumping", "topK", 2)}, null);
            assertEquals(2, found.size());
            Map<?, ?> best = (Map<?, ?>) found.get(0);
            assertEquals(fox, best.get("id"));
            assertEquals("The fox jumps over the fence", best.get("text"));
            assertEquals("zoo", ((Map<?, ?>) best.get("metadata")).get("source"));

            // After the fox and rates entries are deleted, a search allowing up to 5 results may
            // return only the bread entry, which shows both delete and deleteAll took effect.
            client.invoke("delete", new Object[]{fox}, null);
            client.invoke("deleteAll", new Object[]{List.of("rates")}, null);
            found = (List<?>) client.invoke("search", new Object[]{struct("text", "a fox jumping", "topK", 5)}, null);
            assertEquals(List.of(ids.get(1)), found.stream().map(m -> ((Map<?, ?>) m).get("id")).toList());

            // An item without text raises VectorStoreException. A method name the client doesn't
            // offer (upsert), or search called with null arguments, raises
            // UnsupportedBaseTypeException instead.
            assertThrows(VectorStoreException.class, () -> client.invoke("add", new Object[]{new Struct()}, null));
            assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> client.invoke("upsert", null, null));
            assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> client.invoke("search", null, null));
        } finally {
            // Deleting in finally removes the collection even when an assertion fails, so the next
            // run starts from an empty collection.
            client.invoke("deleteCollection", null, null);
        }
        assertEquals(404, collectionStatus("methods_test"));
        // Deleting the now missing collection again fails, with Chroma's 404 and NotFoundError in
        // the message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> client.invoke("deleteCollection", null, null));
        assertTrue(e.getMessage().contains("404") && e.getMessage().contains("NotFoundError"), e.getMessage());
    }

    @Test
    void classifyMapsCausesToResults() {
        // The deciding exception sits either at the top or one cause down, so classify has to
        // search the cause chain. 404 means collection not found, 401 auth failure, and 429 rate
        // limited. Connection refused and unknown host mean server unavailable, an HTTP timeout
        // means timeout, and anything else gives UNKNOWN.
        Map<Exception, ServiceErrorResult> cases = Map.of(
                new RuntimeException(new HttpException(404, "missing")), ServiceErrorResult.COLLECTION_NOT_FOUND,
                new HttpException(401, "no"), ServiceErrorResult.AUTH_FAILURE,
                new RuntimeException(new HttpException(429, "slow down")), ServiceErrorResult.RATE_LIMITED,
                new RuntimeException(new ConnectException("refused")), ServiceErrorResult.SERVER_UNAVAILABLE,
                new UnknownHostException("nohost"), ServiceErrorResult.SERVER_UNAVAILABLE,
                new RuntimeException(new HttpTimeoutException("late")), ServiceErrorResult.TIMEOUT,
                new IllegalStateException("other"), ServiceErrorResult.UNKNOWN);
        cases.forEach((ex, result) -> assertSame(result, ChromaVectorStoreClient.classify(ex), ex.toString()));

        // A 500 whose body is a Chroma JSON error gives a classified result whose message is the
        // JSON message text itself, disk full, rather than a bundle key.
        ServiceErrorResult server = ChromaVectorStoreClient.classify(new RuntimeException(
                new HttpException(500, "{\"error\":\"InternalError\",\"message\":\"disk full\"}")));
        assertTrue(server.isClassified() && server.hasDirectMessage());
        assertEquals("disk full", server.getMessage());
    }
}
