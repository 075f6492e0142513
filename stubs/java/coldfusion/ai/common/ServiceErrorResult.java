package coldfusion.ai.common;

import java.util.Optional;

import lombok.Getter;

/**
 * Stand-in for the host server's classification of a service failure. The message and detail are
 * either resource keys (of the base vector store client's messages) or text to show as it is.
 */
public class ServiceErrorResult {

    public static final ServiceErrorResult SERVER_UNAVAILABLE = keys("SERVER_UNAVAILABLE", true);
    public static final ServiceErrorResult TIMEOUT = keys("TIMEOUT", true);
    public static final ServiceErrorResult COLLECTION_NOT_FOUND = keys("COLLECTION_NOT_FOUND", true);
    public static final ServiceErrorResult AUTH_FAILURE = keys("AUTH_FAILURE", true);
    public static final ServiceErrorResult RATE_LIMITED = keys("RATE_LIMITED", true);
    public static final ServiceErrorResult UNKNOWN = keys("UNKNOWN_ERROR", false);

    private final boolean messageIsKey;

    private final String message;

    @Getter
    private final String detail;

    @Getter
    private final boolean classified;

    public ServiceErrorResult(boolean messageIsKey, String message, String detail, boolean classified) {
        this.messageIsKey = messageIsKey;
        this.message = message;
        this.detail = detail;
        this.classified = classified;
    }

    private static ServiceErrorResult keys(String key, boolean classified) {
        return new ServiceErrorResult(true, key, key + "_DETAIL", classified);
    }

    public boolean hasDirectMessage() {
        return !messageIsKey;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageKey() {
        return messageIsKey ? message : null;
    }

    public String getDetailKey() {
        return messageIsKey ? detail : null;
    }

    /** The throwable itself, or the first of its causes, that is of the given type. */
    public static <T extends Throwable> Optional<T> findCause(Throwable throwable, Class<T> type) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (type.isInstance(t)) {
                return Optional.of(type.cast(t));
            }
        }
        return Optional.empty();
    }
}
