/*
 * Starts an embedded Felix framework and runs the Qdrant bundle's activator against it, so the
 * provider is registered where ServiceFactory finds it. It then turns a struct into a
 * configuration and client, and drives the client by method name: three adds, a text search, a
 * delete, a second search and a collection drop. The rows carry no vectors, so the configured
 * embedding model embeds each text. Teardown runs in reverse order: collection, activator,
 * framework.
 */
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.vectorstore.qdrant.BundleActivator;

import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Plays the host server's part: starts the bundle in an embedded Felix framework, opens a Qdrant
 * store through the provider that the bundle registered, and calls it by name as a script page
 * does. Its argument is the Qdrant url, such as http://localhost:6334 where the stand-in runs.
 */
public class QdrantExample {

    public static void main(String[] args) throws Throwable {
        // Felix needs a storage directory for its bundle cache, and a fresh temporary one keeps
        // each run apart.
        Framework framework = new FrameworkFactory().newFramework(
                Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        BundleActivator activator = new BundleActivator();
        // Calling the activator directly registers the provider without installing a bundle jar.
        // It comes after framework.start, which is what supplies the bundle context.
        activator.start(context);

        VectorStoreSpi provider = ServiceFactory.getVectorStoreService(true).getServiceProvider(VectorStoreProvider.QDRANT);
        // The dimension 384 matches the width of all-MiniLM-L6-v2 vectors. args[0] must be given,
        // or this line throws ArrayIndexOutOfBoundsException.
        Struct config = struct("url", args[0], "collectionName", "example", "dimension", 384, "metricType", "cosine",
                "embeddingModel", struct("provider", "all-MiniLM-L6-v2"));
        Invokable client = (Invokable) provider.getServiceClient(provider.getConfiguration(config));

        Object catId = client.invoke("add", new Object[] {
            struct("text", "The cat sleeps on the sofa", "metadata", struct("topic", "pets"))}, null);
        client.invoke("add", new Object[] {
            struct("text", "Dogs love to chase a ball in the park", "metadata", struct("topic", "pets"))}, null);
        client.invoke("add", new Object[] {
            struct("text", "Stock markets fell sharply today", "metadata", struct("topic", "finance"))}, null);

        Struct query = struct("text", "a kitten is napping", "topK", 3);
        print("Search for \"a kitten is napping\":", client.invoke("search", new Object[] {query}, null));
        // catId is the id that add returned, so the second search lists only the two remaining
        // rows.
        client.invoke("delete", new Object[] {catId}, null);
        print("After deleting the cat row:", client.invoke("search", new Object[] {query}, null));

        client.invoke("deleteCollection", null, null);
        activator.stop(context);
        framework.stop();
        framework.waitForStop(10_000);
    }

    private static Struct struct(Object... pairs) {
        Struct struct = new Struct();
        for (int i = 0; i < pairs.length; i += 2) {
            struct.put((String) pairs[i], pairs[i + 1]);
        }
        return struct;
    }

    private static void print(String title, Object rows) {
        System.out.println(title);
        // search returns an Object[] of structs, each read here as a Map with score, text and
        // metadata keys, and the score prints to three decimals.
        for (Object row : (Object[]) rows) {
            Map<?, ?> found = (Map<?, ?>) row;
            System.out.printf("  %.3f  %s  %s%n", found.get("score"), found.get("text"), found.get("metadata"));
        }
    }
}
