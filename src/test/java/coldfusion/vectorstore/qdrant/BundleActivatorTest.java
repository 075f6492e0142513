/*
 * Checks that the activator's start makes the Qdrant provider both the ServiceFactory entry for
 * QDRANT and an OSGi service under the provider's class name, and that stop withdraws both. The
 * test runs inside a Felix framework whose cache lives in a JUnit temporary directory.
 */
package coldfusion.vectorstore.qdrant;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;

import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

class BundleActivatorTest {

    @Test
    void startRegistersTheProviderAndStopRemovesIt(@TempDir Path storage) throws Exception {
        Framework framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            BundleActivator activator = new BundleActivator();
            String name = QdrantVectorStoreClientProvider.class.getName();

            activator.start(context);
            assertInstanceOf(QdrantVectorStoreClientProvider.class,
                    ServiceFactory.getVectorStoreService(true).getServiceProvider(VectorStoreProvider.QDRANT));
            assertNotNull(context.getServiceReference(name));

            // After stop, both lookups must give null rather than a stale provider.
            activator.stop(context);
            assertNull(ServiceFactory.getVectorStoreService(true).getServiceProvider(VectorStoreProvider.QDRANT));
            assertNull(context.getServiceReference(name));
        }
        finally {
            // Runs even when an assertion fails, so the framework does not outlive the test, and
            // waitForStop bounds the wait at ten seconds.
            framework.stop();
            framework.waitForStop(10_000);
        }
    }
}
