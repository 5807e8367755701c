// Stands in for the host server: how a failure of a remote service is classified. Message and detail are keys
// of messages.properties beside BaseVectorStoreClient, or the text itself when directMessage is set.
package coldfusion.ai.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServiceErrorResult {
    public static final ServiceErrorResult UNKNOWN = new ServiceErrorResult(false, null, null, false);
    public static final ServiceErrorResult COLLECTION_NOT_FOUND = keys("COLLECTION_NOT_FOUND");
    public static final ServiceErrorResult AUTH_FAILURE = keys("AUTH_FAILURE");
    public static final ServiceErrorResult RATE_LIMITED = keys("RATE_LIMITED");
    public static final ServiceErrorResult SERVER_UNAVAILABLE = keys("SERVER_UNAVAILABLE");
    public static final ServiceErrorResult TIMEOUT = keys("TIMEOUT");

    private final boolean classified;
    private final String message;
    private final String detail;
    private final boolean directMessage;

    private static ServiceErrorResult keys(String key) {
        return new ServiceErrorResult(true, key, key + "_DETAIL", false);
    }

    public boolean hasDirectMessage() {
        return directMessage;
    }

    public String getMessageKey() {
        return message;
    }

    public String getDetailKey() {
        return detail;
    }

    /** The first throwable of the type in the cause chain, the throwable itself included. */
    public static <T extends Throwable> Optional<T> findCause(Throwable throwable, Class<T> type) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (type.isInstance(t)) return Optional.of(type.cast(t));
        }
        return Optional.empty();
    }

    /** The "message" of a JSON error text, else the text itself. */
    public static String extractJsonMessage(String text) {
        try {
            JsonNode message = new ObjectMapper().readTree(text).get("message");
            return message != null && message.isTextual() ? message.asText() : text;
        } catch (Exception e) {
            return text;
        }
    }
}
