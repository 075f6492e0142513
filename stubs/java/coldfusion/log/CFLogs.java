package coldfusion.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the host server's logs. */
public final class CFLogs {

    public static final Logger SERVER_LOG = LoggerFactory.getLogger("server");

    public static final Logger APPLICATION_LOG = LoggerFactory.getLogger("application");

    private CFLogs() {
    }
}
