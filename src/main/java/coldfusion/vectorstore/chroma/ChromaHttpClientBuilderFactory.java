/*
 * Supplies langchain4j with JDK-based HTTP client builders that are pinned to HTTP/1.1. If
 * AUTH_CONFIG held an AuthConfig on the thread that called create, the builders also make clients
 * that add that header. AUTH_CONFIG is read once, in create, so it must be set before langchain4j
 * asks for a builder. Builders already made do not see later changes to it. Plain and
 * server-sent-event requests both go through withHeader, which sends a copy of each request with
 * the header added.
 */
package coldfusion.vectorstore.chroma;

import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.HttpClientBuilderFactory;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.jdk.JdkHttpClient;
import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;

import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Its clients send the header that AUTH_CONFIG held on the building thread, if any, with every request.
 */
public class ChromaHttpClientBuilderFactory implements HttpClientBuilderFactory {

    /**
     * Held per thread, so callers with different credentials on different threads don't see each
     * other's header; nothing in this class clears it.
     */
    static final ThreadLocal<AuthConfig> AUTH_CONFIG = new ThreadLocal<>();

    record AuthConfig(String headerName, String value) {
    }

    @Override
    public HttpClientBuilder create() {
        // Read here on the creating thread and captured by the anonymous builder, so build uses
        // the value seen at create time even if the thread-local has changed since.
        AuthConfig auth = AUTH_CONFIG.get();
        // langchain4j asks HTTP/1.1 only of the plain JDK builder, so this one sets it itself.
        return new JdkHttpClientBuilder() {
            @Override
            public JdkHttpClient build() {
                // With no AuthConfig a plain JdkHttpClient is built and requests go out as given.
                return auth == null ? new JdkHttpClient(this) : new AuthenticatingClient(this, auth);
            }
        }.httpClientBuilder(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1));
    }

    private static class AuthenticatingClient extends JdkHttpClient {
        private final AuthConfig auth;

        AuthenticatingClient(JdkHttpClientBuilder builder, AuthConfig auth) {
            super(builder);
            this.auth = auth;
        }

        @Override
        public SuccessfulHttpResponse execute(HttpRequest request) {
            return super.execute(withHeader(request));
        }

        @Override
        public void execute(HttpRequest request, ServerSentEventParser parser, ServerSentEventListener listener) {
            super.execute(withHeader(request), parser, listener);
        }

        /**
         * Copies the headers into a new HashMap rather than changing the request's own map. put
         * replaces a header only of exactly the same name: a caller's X-Chroma-Token becomes the
         * configured value, but a name differing only in case stays alongside it.
         */
        private HttpRequest withHeader(HttpRequest request) {
            Map<String, List<String>> headers = new HashMap<>(request.headers());
            headers.put(auth.headerName(), List.of(auth.value()));
            // Builds a new request instead of changing the given one; any request field not copied
            // here would not be sent.
            return HttpRequest.builder()
                              .method(request.method())
                              .url(request.url())
                              .headers(headers)
                              .formDataFields(request.formDataFields())
                              .formDataFiles(request.formDataFiles())
                              .body(request.body())
                              .build();
        }
    }
}
