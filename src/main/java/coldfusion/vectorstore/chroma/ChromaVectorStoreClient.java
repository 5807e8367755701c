/*
 * Chroma client that CFML code calls. It builds its store from a ChromaConfiguration, deletes a
 * collection by calling the Chroma v2 REST API with java.net.http, and maps exceptions to
 * ServiceErrorResult categories. Calls arrive through invoke, which looks up the method name in a
 * static table of lambdas; each lambda checks the argument count and casts the arguments before
 * calling the method. Operations such as add, search and delete come from BaseVectorStoreClient.
 */
package coldfusion.vectorstore.chroma;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.InvokeMethodInvocationMap;
import coldfusion.runtime.MethodInvoker;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.store.embedding.EmbeddingStore;

import jakarta.servlet.jsp.PageContext;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

@GenerateCFInvoke(includeInherited = true, sourceRoots = "../../../../vectorstore-common/src/main/java")
public class ChromaVectorStoreClient extends BaseVectorStoreClient implements Invokable {

    /**
     * These pieces join into
     * {url}/api/v2/tenants/{tenant}/databases/{database}/collections/{collection}.
     */
    private static final String API_V2_TENANTS     = "/api/v2/tenants/";
    private static final String DATABASES_SEGMENT  = "/databases/";
    private static final String COLLECTIONS_SEGMENT = "/collections/";
    /**
     * This is the same header name that ChromaConfiguration registers for the store's own HTTP
     * client.
     */
    private static final String AUTH_HEADER        = "X-Chroma-Token";

    public ChromaVectorStoreClient(VectorStoreConfiguration configuration) {
        super(CFLogs.SERVER_LOG, configuration);
        logger.info(RB.getString(ChromaVectorStoreClient.class, "CLIENT_INITIALIZATION"));
    }

    protected EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration) {
        // The cast means that any configuration other than a ChromaConfiguration fails here with a
        // ClassCastException.
        ChromaConfiguration chromaConfiguration = (ChromaConfiguration) configuration;
        return chromaConfiguration.getEmbeddingStore();
    }

    /**
     * Deletes the collection through the Chroma v2 REST API directly. Each segment is URL-encoded
     * for a path, so a tenant "my tenant" is sent as "my%20tenant". A missing tenant or database
     * name reads as "default", as it does for the store.
     */
    protected void doDeleteCollection() {
        ChromaConfiguration config = (ChromaConfiguration) configuration;
        String url = config.getUrl()
                + API_V2_TENANTS
                + pathSegment(Objects.requireNonNullElse(config.getTenantName(), "default"))
                + DATABASES_SEGMENT
                + pathSegment(Objects.requireNonNullElse(config.getDatabaseName(), "default"))
                + COLLECTIONS_SEGMENT
                + pathSegment(config.getCollectionName());
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                                                            .uri(URI.create(url))
                                                            .timeout(Duration.ofMillis(config.getCallTimeout()))
                                                            .DELETE();

            // chromaApiKey is filled only by getEmbeddingStore, so the token is sent only when the
            // store was built from this same configuration.
            String apiKey = config.getChromaApiKey();
            if (apiKey != null && !apiKey.isEmpty()) {
                requestBuilder.header(AUTH_HEADER, apiKey);
            }

            // A new HttpClient is created for each call, and send blocks until a response arrives
            // or the timeout fires.
            HttpResponse<String> response = HttpClient.newHttpClient()
                                                      .send(requestBuilder.build(),
                                                            HttpResponse.BodyHandlers.ofString());

            // Any status outside 200–299, such as 404 or 500, becomes a RuntimeException whose
            // message carries the status code and the response body.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new RuntimeException(
                  RB.getString(ChromaVectorStoreClient.class, "DELETE_COLLECTION_HTTP_FAILED",
                               response.statusCode(), response.body()));
            }
        }
        catch (RuntimeException ex) {
            // Runtime exceptions, including the status failure above, are rethrown as they are so
            // they are not wrapped twice. Checked ones, such as IOException from send, are wrapped
            // below.
            throw ex;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String pathSegment(String name) {
        // URLEncoder applies form encoding, which turns a space into "+". A literal plus is
        // already encoded as %2B, so this replace changes only spaces: "a b+c" becomes
        // "a%20b%2Bc".
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    protected ServiceErrorResult classifyException(Exception ex) {
        return classify(ex);
    }

    /**
     * Shared by this client and ChromaConfiguration. The cause chain is searched in a fixed order:
     * HttpException, SocketException, UnknownHostException, HttpTimeoutException, then
     * SocketTimeoutException. The first match wins, and UNKNOWN is returned if none is found.
     */
    static ServiceErrorResult classify(Exception ex) {
        return ServiceErrorResult.findCause(ex, HttpException.class)
                .map(ChromaVectorStoreClient::classifyHttpException)
                .or(() -> ServiceErrorResult.findCause(ex, SocketException.class)
                                            .map(se -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, UnknownHostException.class)
                                            .map(uh -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, HttpTimeoutException.class)
                                            .map(ht -> ServiceErrorResult.TIMEOUT))
                .or(() -> ServiceErrorResult.findCause(ex, SocketTimeoutException.class)
                                            .map(st -> ServiceErrorResult.TIMEOUT))
                .orElse(ServiceErrorResult.UNKNOWN);
    }

    /**
     * Statuses are checked in order. For example, 403 gives AUTH_FAILURE and 429 gives
     * RATE_LIMITED. A 500 with a message gives a result carrying the text that extractJsonMessage
     * pulls out of that message.
     */
    private static ServiceErrorResult classifyHttpException(HttpException he) {
        int status = he.statusCode();
        if (status == 404) return ServiceErrorResult.COLLECTION_NOT_FOUND;
        if (status == 401 || status == 403) return ServiceErrorResult.AUTH_FAILURE;
        if (status == 429) return ServiceErrorResult.RATE_LIMITED;
        // Returning early on a null message means extractJsonMessage is only called with a
        // message.
        if (he.getMessage() == null) return ServiceErrorResult.UNKNOWN;
        String msg = ServiceErrorResult.extractJsonMessage(he.getMessage());
        return new ServiceErrorResult(true, msg, msg, true);
    }

    /**
     * Static table that maps each method name callable from CFML to a lambda, shared by every
     * instance.
     */
    private static InvokeMethodInvocationMap<ChromaVectorStoreClient> __invokeMethodInvocationMap = new InvokeMethodInvocationMap<ChromaVectorStoreClient>();

    static {
        // Each lambda counts null args as zero arguments. A count other than the expected one
        // throws UnsupportedBaseTypeException.
        __invokeMethodInvocationMap.put("getConfiguration", (target, args) -> {
            ChromaVectorStoreClient obj = (ChromaVectorStoreClient) target;
            int __argc  = args != null ? args.length : 0;
            switch (__argc) {
            	case 0:
                    return obj.getConfiguration();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getConfiguration", obj);
            }
        });
        __invokeMethodInvocationMap.put("add", (target, args) -> {
            ChromaVectorStoreClient obj = (ChromaVectorStoreClient) target;
            int __argc  = args != null ? args.length : 0;
            switch (__argc) {
            	case 1:
                    // The CFML argument is converted to a Map before the inherited add is called.
                    return obj.add(Cast._Map(args[0]));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("add", obj);
            }
        });
        __invokeMethodInvocationMap.put("addAll", (target, args) -> {
            ChromaVectorStoreClient obj = (ChromaVectorStoreClient) target;
            int __argc  = args != null ? args.length : 0;
            switch (__argc) {
            	case 1:
                    return obj.addAll(Cast._List(args[0]));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("addAll", obj);
            }
        });
        __invokeMethodInvocationMap.put("delete", (target, args) -> {
            ChromaVectorStoreClient obj = (ChromaVectorStoreClient) target;
            int __argc  = args != null ? args.length : 0;
            switch (__argc) {
            	case 1:
                    obj.delete(Cast._String(args[0]));
                    return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("delete", obj);
            }
        });
        __invokeMethodInvocationMap.put("deleteAll", (target, args) -> {
            ChromaVectorStoreClient obj = (ChromaVectorStoreClient) target;
            int __argc  = args != null ? args.length : 0;
            switch (__argc) {
            	case 1:
                    // Unlike the other entries, the argument is passed on without a cast.
                    obj.deleteAll(args[0]);
                    return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteAll", obj);
            }
        });
        __invokeMethodInvocationMap.put("search", (target, args) -> {
            ChromaVectorStoreClient obj = (ChromaVectorStoreClient) target;
            int __argc  = args != null ? args.length : 0;
            switch (__argc) {
            	case 1:
                    return obj.search(Cast._Map(args[0]));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("search", obj);
            }
        });
        __invokeMethodInvocationMap.put("deleteCollection", (target, args) -> {
            ChromaVectorStoreClient obj = (ChromaVectorStoreClient) target;
            int __argc  = args != null ? args.length : 0;
            switch (__argc) {
            	case 0:
                    obj.deleteCollection();
                    return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteCollection", obj);
            }
        });
    }

    /**
     * An unknown method name throws before any logging. The wall-clock time is logged only when
     * the call succeeds; if the call throws, the exception propagates without the second debug
     * line.
     */
    public Object invoke(String methodName, Object[]  args, PageContext pageContext) throws Throwable {
        MethodInvoker<ChromaVectorStoreClient> methodInvoker = __invokeMethodInvocationMap.get(methodName);
        if (methodInvoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        logger.debug("chroma service method " + methodName + " invoked and started excecution... ");
        long startTime =  System.currentTimeMillis();
        Object invokeObject = methodInvoker.invoke(this, args);
        long endTime = System.currentTimeMillis();
        long timeElapsed = endTime - startTime;
        logger.debug("chroma service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }
}
