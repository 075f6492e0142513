/*
 * Plugs Qdrant into BaseVectorStoreClient, which calls createClient for the embedding store,
 * normalizeId to reshape ids, doDeleteCollection, and classifyException to map failures. classify
 * is also shared with QdrantConfiguration, so errors at open and later calls map the same way.
 * CFML reaches the client through invoke, which looks the method name up in a static map of
 * lambdas. Each lambda checks the argument count, casts the arguments and calls the inherited
 * operation. Each dispatched call is timed and logged at debug level.
 */
package coldfusion.vectorstore.qdrant;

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
import dev.langchain4j.store.embedding.EmbeddingStore;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.qdrant.client.QdrantClient;

import jakarta.servlet.jsp.PageContext;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@GenerateCFInvoke(includeInherited = true,
        sourceRoots = { "../../../../vectorstore-common/src/main/java" })
public class QdrantVectorStoreClient extends BaseVectorStoreClient implements Invokable {

    // Matches ids of 8-4-4 hex groups followed by 16 hex characters with no fourth hyphen. It
    // captures the prefix, the next four characters and the last twelve.
    private static final Pattern CF_UUID_PATTERN = Pattern.compile(
            "^([0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-)([0-9A-Fa-f]{4})([0-9A-Fa-f]{12})$");

    public QdrantVectorStoreClient(VectorStoreConfiguration configuration) {
        super(CFLogs.SERVER_LOG, configuration);
        logger.info(RB.getString(QdrantVectorStoreClient.class, "CLIENT_INITIALIZATION"));
    }

    @Override
    protected EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration) {
        // The cast assumes the provider always pairs this client with a QdrantConfiguration.
        QdrantConfiguration qdrantConfiguration = (QdrantConfiguration) configuration;
        return qdrantConfiguration.getEmbeddingStore();
    }

    @Override
    protected String normalizeId(String id) {
        // Example: "0123ABCD-0123-4567-89AB0123456789AB" becomes
        // "0123abcd-0123-4567-89ab-0123456789ab". Ids that do not match, including ones already in
        // the standard hyphenated form, are returned unchanged.
        Matcher m = CF_UUID_PATTERN.matcher(id);
        if (m.matches()) {
            return (m.group(1) + m.group(2) + "-" + m.group(3)).toLowerCase();
        }
        return id;
    }

    @Override
    protected void doDeleteCollection() {
        QdrantConfiguration qdrantConfig = (QdrantConfiguration) configuration;
        // The client exists only after getEmbeddingStore has reached client creation; before that,
        // deletion fails with IllegalStateException.
        QdrantClient qdrantClient = qdrantConfig.getQdrantClient();
        if (qdrantClient == null) {
            throw new IllegalStateException(
                    RB.getString(BaseVectorStoreClient.class, "CLIENT_NOT_INITIALIZED", "Qdrant"));
        }
        try {
            qdrantClient.deleteCollectionAsync(qdrantConfig.getCollectionName()).get();
        }
        catch (InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
        catch (ExecutionException ex) {
            // Unwraps the future's exception so its cause is what callers and classify see.
            throw new RuntimeException(ex.getCause() != null ? ex.getCause() : ex);
        }
    }

    @Override
    protected ServiceErrorResult classifyException(Exception ex) {
        return classify(ex);
    }

    static ServiceErrorResult classify(Exception ex) {
        // Checks in order: a gRPC status, then SocketException, UnknownHostException and
        // SocketTimeoutException. The first type found decides, and if none is found the result is
        // UNKNOWN.
        return ServiceErrorResult.findCause(ex, StatusRuntimeException.class)
                .map(QdrantVectorStoreClient::classifyGrpcStatus)
                .or(() -> ServiceErrorResult.findCause(ex, SocketException.class)
                        .map(se -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, UnknownHostException.class)
                        .map(uh -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, SocketTimeoutException.class)
                        .map(st -> ServiceErrorResult.TIMEOUT))
                .orElse(ServiceErrorResult.UNKNOWN);
    }

    private static ServiceErrorResult classifyGrpcStatus(StatusRuntimeException sre) {
        Status.Code code = sre.getStatus().getCode();
        // Fixed codes map directly; for example NOT_FOUND becomes COLLECTION_NOT_FOUND, and both
        // PERMISSION_DENIED and UNAUTHENTICATED become AUTH_FAILURE.
        if (code == Status.Code.UNAVAILABLE) return ServiceErrorResult.SERVER_UNAVAILABLE;
        if (code == Status.Code.NOT_FOUND) return ServiceErrorResult.COLLECTION_NOT_FOUND;
        if (code == Status.Code.DEADLINE_EXCEEDED) return ServiceErrorResult.TIMEOUT;
        if (code == Status.Code.PERMISSION_DENIED || code == Status.Code.UNAUTHENTICATED) {
            return ServiceErrorResult.AUTH_FAILURE;
        }
        if (code == Status.Code.RESOURCE_EXHAUSTED) return ServiceErrorResult.RATE_LIMITED;
        // For other codes, such as INVALID_ARGUMENT with description "bad id", the description, or
        // else the exception message, becomes the result's text. UNKNOWN is returned only when
        // both are null.
        String msg = sre.getStatus().getDescription();
        if (msg == null) msg = sre.getMessage();
        if (msg == null) return ServiceErrorResult.UNKNOWN;
        return new ServiceErrorResult(false, msg, msg, true);
    }

    // -------------------------------------------------------------------------
    // Invokable
    // -------------------------------------------------------------------------

    private static InvokeMethodInvocationMap<QdrantVectorStoreClient> invokeMethodInvocationMap
            = new InvokeMethodInvocationMap<QdrantVectorStoreClient>();

    static {
        // Each entry dispatches on argument count. Null args count as zero. A wrong count
        // throws the same UnsupportedBaseTypeException as an unknown method name.
        invokeMethodInvocationMap.put("getConfiguration", (obj, args) -> {
            int count = (args != null) ? args.length : 0;
            switch (count) {
                case 0:
                    return obj.getConfiguration();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getConfiguration", obj);
            }
        });

        invokeMethodInvocationMap.put("add", (obj, args) -> {
            int count = (args != null) ? args.length : 0;
            switch (count) {
                case 1:
                    // Cast._Map converts the CFML argument before it reaches the inherited add.
                    return obj.add(Cast._Map(args[0]));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("add", obj);
            }
        });

        invokeMethodInvocationMap.put("addAll", (obj, args) -> {
            int count = (args != null) ? args.length : 0;
            switch (count) {
                case 1:
                    return obj.addAll(Cast._List(args[0]));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("addAll", obj);
            }
        });

        invokeMethodInvocationMap.put("delete", (obj, args) -> {
            int count = (args != null) ? args.length : 0;
            switch (count) {
                case 1:
                    obj.delete(Cast._String(args[0]));
                    return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("delete", obj);
            }
        });

        invokeMethodInvocationMap.put("deleteAll", (obj, args) -> {
            int count = (args != null) ? args.length : 0;
            switch (count) {
                case 1:
                    // The argument goes to deleteAll without conversion, so the base method must
                    // accept whatever CFML passes.
                    obj.deleteAll(args[0]);
                    return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteAll", obj);
            }
        });

        invokeMethodInvocationMap.put("search", (obj, args) -> {
            int count = (args != null) ? args.length : 0;
            switch (count) {
                case 1:
                    return obj.search(Cast._Map(args[0]));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("search", obj);
            }
        });

        invokeMethodInvocationMap.put("deleteCollection", (obj, args) -> {
            int count = (args != null) ? args.length : 0;
            switch (count) {
                case 0:
                    // Void operations return null to the CFML caller.
                    obj.deleteCollection();
                    return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteCollection", obj);
            }
        });
    }

    @Override
    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        // An unknown name fails before any logging or timing.
        MethodInvoker<QdrantVectorStoreClient> invoker = invokeMethodInvocationMap.get(methodName);
        if (invoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        logger.debug("qdrant service method " + methodName + " invoked and started excecution... ");

        long startTime = System.currentTimeMillis();
        // Exceptions from the operation propagate unchanged and skip the completion log.
        Object invokeObject = invoker.invoke(this, args);
        long timeElapsed = System.currentTimeMillis() - startTime;

        logger.debug("qdrant service method " + methodName + " finished execution successfully. Turn around time : "
                + timeElapsed + " milli secs");
        return invokeObject;
    }

}
