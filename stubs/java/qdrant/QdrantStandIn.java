package qdrant;

import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import io.qdrant.client.grpc.Collections.CollectionConfig;
import io.qdrant.client.grpc.Collections.Distance;
import io.qdrant.client.grpc.Collections.CollectionExists;
import io.qdrant.client.grpc.Collections.CollectionExistsRequest;
import io.qdrant.client.grpc.Collections.CollectionExistsResponse;
import io.qdrant.client.grpc.Collections.CollectionInfo;
import io.qdrant.client.grpc.Collections.CollectionOperationResponse;
import io.qdrant.client.grpc.Collections.CollectionParams;
import io.qdrant.client.grpc.Collections.CreateCollection;
import io.qdrant.client.grpc.Collections.DeleteCollection;
import io.qdrant.client.grpc.Collections.GetCollectionInfoRequest;
import io.qdrant.client.grpc.Collections.GetCollectionInfoResponse;
import io.qdrant.client.grpc.Collections.VectorParams;
import io.qdrant.client.grpc.Collections.VectorsConfig;
import io.qdrant.client.grpc.CollectionsGrpc;
import io.qdrant.client.grpc.Common.Condition;
import io.qdrant.client.grpc.Common.Filter;
import io.qdrant.client.grpc.Common.Match;
import io.qdrant.client.grpc.Common.PointId;
import io.qdrant.client.grpc.JsonWithInt.Value;
import io.qdrant.client.grpc.Points.DeletePoints;
import io.qdrant.client.grpc.Points.PointStruct;
import io.qdrant.client.grpc.Points.PointsOperationResponse;
import io.qdrant.client.grpc.Points.ScoredPoint;
import io.qdrant.client.grpc.Points.SearchPoints;
import io.qdrant.client.grpc.Points.SearchResponse;
import io.qdrant.client.grpc.Points.UpdateResult;
import io.qdrant.client.grpc.Points.UpdateStatus;
import io.qdrant.client.grpc.Points.UpsertPoints;
import io.qdrant.client.grpc.Points.Vector;
import io.qdrant.client.grpc.Points.VectorOutput;
import io.qdrant.client.grpc.Points.VectorsOutput;
import io.qdrant.client.grpc.PointsGrpc;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for a Qdrant server, which no registry serves: an in-memory gRPC server on the service
 * bases that io.qdrant:client ships. It does the calls that the bundle makes and no others:
 * collection exists, create, get and delete; point upsert, delete (by ids or filter) and search,
 * with must, should and must_not filters of keyword, integer and boolean matches. An unknown
 * collection is NOT_FOUND; started with an api key, a call without that key is UNAUTHENTICATED.
 */
public final class QdrantStandIn {

    private record Collection(long size, Distance distance, Map<PointId, PointStruct> points) {
    }

    private static final Metadata.Key<String> API_KEY = Metadata.Key.of("api-key", Metadata.ASCII_STRING_MARSHALLER);

    private final Map<String, Collection> collections = new ConcurrentHashMap<>();

    private final Server server;

    /** Starts the server on a port (0 for a free one); apiKey may be null for none. */
    public QdrantStandIn(int port, String apiKey) throws IOException {
        server = Grpc.newServerBuilderForPort(port, InsecureServerCredentials.create())
                .addService(new CollectionsService())
                .addService(new PointsService())
                .intercept(new ServerInterceptor() {
                    @Override
                    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                            ServerCallHandler<Q, R> next) {
                        if (apiKey != null && !apiKey.equals(headers.get(API_KEY))) {
                            call.close(Status.UNAUTHENTICATED.withDescription("Invalid api-key"), new Metadata());
                            return new ServerCall.Listener<>() {
                            };
                        }
                        return next.startCall(call, headers);
                    }
                })
                .build()
                .start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void close() {
        server.shutdownNow();
    }

    /** Arguments: the port, then an api key if calls must bring one. */
    public static void main(String[] args) throws Exception {
        QdrantStandIn standIn = new QdrantStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Qdrant stand-in listening on port " + standIn.getPort());
        standIn.server.awaitTermination();
    }

    private static <T> void reply(StreamObserver<T> observer, Supplier<T> answer) {
        try {
            observer.onNext(answer.get());
            observer.onCompleted();
        }
        catch (StatusRuntimeException e) {
            observer.onError(e);
        }
    }

    private Collection collection(String name) {
        Collection collection = collections.get(name);
        if (collection == null) {
            throw Status.NOT_FOUND.withDescription("Collection " + name + " doesn't exist").asRuntimeException();
        }
        return collection;
    }

    private static List<Float> sized(Collection collection, List<Float> vector) {
        if (vector.size() != collection.size()) {
            throw Status.INVALID_ARGUMENT.withDescription("Vector dimension error: expected dim: " + collection.size()
                    + ", got " + vector.size()).asRuntimeException();
        }
        return vector;
    }

    private static List<Float> vector(PointStruct point) {
        Vector vector = point.getVectors().getVector();
        return vector.hasDense() ? vector.getDense().getDataList() : vector.getDataList();
    }

    private final class CollectionsService extends CollectionsGrpc.CollectionsImplBase {

        @Override
        public void collectionExists(CollectionExistsRequest request, StreamObserver<CollectionExistsResponse> observer) {
            reply(observer, () -> CollectionExistsResponse.newBuilder().setResult(CollectionExists.newBuilder()
                    .setExists(collections.containsKey(request.getCollectionName()))).build());
        }

        @Override
        public void create(CreateCollection request, StreamObserver<CollectionOperationResponse> observer) {
            VectorParams params = request.getVectorsConfig().getParams();
            // A collection name that already exists keeps its old collection and gets result false
            // in this stub, whereas Qdrant rejects such a create with an error.
            reply(observer, () -> CollectionOperationResponse.newBuilder().setResult(collections.putIfAbsent(
                    request.getCollectionName(), new Collection(params.getSize(), params.getDistance(),
                            new ConcurrentHashMap<>())) == null).build());
        }

        @Override
        public void get(GetCollectionInfoRequest request, StreamObserver<GetCollectionInfoResponse> observer) {
            reply(observer, () -> {
                Collection collection = collection(request.getCollectionName());
                VectorParams params = VectorParams.newBuilder().setSize(collection.size())
                        .setDistance(collection.distance()).build();
                return GetCollectionInfoResponse.newBuilder().setResult(CollectionInfo.newBuilder()
                        .setConfig(CollectionConfig.newBuilder().setParams(CollectionParams.newBuilder()
                                .setVectorsConfig(VectorsConfig.newBuilder().setParams(params))))).build();
            });
        }

        @Override
        public void delete(DeleteCollection request, StreamObserver<CollectionOperationResponse> observer) {
            reply(observer, () -> {
                collection(request.getCollectionName());
                collections.remove(request.getCollectionName());
                return CollectionOperationResponse.newBuilder().setResult(true).build();
            });
        }
    }

    private final class PointsService extends PointsGrpc.PointsImplBase {

        @Override
        public void upsert(UpsertPoints request, StreamObserver<PointsOperationResponse> observer) {
            reply(observer, () -> {
                Collection collection = collection(request.getCollectionName());
                request.getPointsList().forEach(point -> sized(collection, vector(point)));
                // Points are stored exactly as sent, while Qdrant normalizes the vectors of a
                // Cosine collection on upsert, so the vectors that Qdrant stores and returns there
                // differ from these.
                request.getPointsList().forEach(point -> collection.points().put(point.getId(), point));
                return completed();
            });
        }

        @Override
        public void delete(DeletePoints request, StreamObserver<PointsOperationResponse> observer) {
            reply(observer, () -> {
                Collection collection = collection(request.getCollectionName());
                if (request.getPoints().hasFilter()) {
                    collection.points().values().removeIf(point -> matches(request.getPoints().getFilter(),
                            point.getPayloadMap()));
                }
                else {
                    request.getPoints().getPoints().getIdsList().forEach(collection.points()::remove);
                }
                return completed();
            });
        }

        /** Scores every point that the filter keeps by the collection's distance; nearest first, up to the limit. */
        @Override
        public void search(SearchPoints request, StreamObserver<SearchResponse> observer) {
            reply(observer, () -> {
                Collection collection = collection(request.getCollectionName());
                List<Float> query = sized(collection, request.getVectorList());
                boolean distance = collection.distance() == Distance.Euclid
                        || collection.distance() == Distance.Manhattan;
                // Every hit carries its payload and vector, and score_threshold and offset are
                // ignored here, whereas Qdrant returns only what with_payload and with_vectors ask
                // for and applies the threshold and offset.
                List<ScoredPoint> hits = collection.points().values().stream()
                        .filter(point -> matches(request.getFilter(), point.getPayloadMap()))
                        .map(point -> ScoredPoint.newBuilder().setId(point.getId())
                                .putAllPayload(point.getPayloadMap())
                                .setScore(score(collection.distance(), query, vector(point)))
                                .setVectors(VectorsOutput.newBuilder().setVector(VectorOutput.newBuilder()
                                        .addAllData(vector(point)))).build())
                        .sorted(Comparator.comparingDouble(hit -> distance ? hit.getScore() : -hit.getScore()))
                        .limit(request.getLimit())
                        .toList();
                return SearchResponse.newBuilder().addAllResult(hits).build();
            });
        }

        private PointsOperationResponse completed() {
            return PointsOperationResponse.newBuilder()
                    .setResult(UpdateResult.newBuilder().setStatus(UpdateStatus.Completed)).build();
        }
    }

    private static float score(Distance distance, List<Float> a, List<Float> b) {
        double dot = 0, normA = 0, normB = 0, squares = 0, absolutes = 0;
        for (int i = 0; i < a.size(); i++) {
            double x = a.get(i), y = b.get(i);
            dot += x * y;
            normA += x * x;
            normB += y * y;
            squares += (x - y) * (x - y);
            absolutes += Math.abs(x - y);
        }
        return (float) switch (distance) {
            case Dot -> dot;
            case Euclid -> Math.sqrt(squares);
            case Manhattan -> absolutes;
            default -> dot / Math.sqrt(normA * normB);
        };
    }

    /** Every must, one should (when there are any) and no must_not condition holds; an empty filter matches all. */
    private static boolean matches(Filter filter, Map<String, Value> payload) {
        return filter.getMustList().stream().allMatch(condition -> matches(condition, payload))
                && (filter.getShouldCount() == 0
                        || filter.getShouldList().stream().anyMatch(condition -> matches(condition, payload)))
                && filter.getMustNotList().stream().noneMatch(condition -> matches(condition, payload));
    }

    private static boolean matches(Condition condition, Map<String, Value> payload) {
        if (condition.hasFilter()) {
            return matches(condition.getFilter(), payload);
        }
        Match match = condition.getField().getMatch();
        Value value = payload.getOrDefault(condition.getField().getKey(), Value.getDefaultInstance());
        return switch (match.getMatchValueCase()) {
            // A payload value that is a list never matches in this stub, while Qdrant matches a
            // keyword, integer or boolean condition when any element of the list does.
            case KEYWORD -> value.hasStringValue() && value.getStringValue().equals(match.getKeyword());
            case INTEGER -> value.hasIntegerValue() && value.getIntegerValue() == match.getInteger();
            case BOOLEAN -> value.hasBoolValue() && value.getBoolValue() == match.getBoolean();
            // Any other match kind, and any other condition kind such as has_id, is_empty or a
            // range, fails with UNIMPLEMENTED here, where Qdrant evaluates it.
            default -> throw Status.UNIMPLEMENTED.withDescription("Condition " + condition).asRuntimeException();
        };
    }
}
