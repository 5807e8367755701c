// Stands in for the host server: the server's logs.
package coldfusion.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CFLogs {
    public static final Logger SERVER_LOG = LoggerFactory.getLogger("coldfusion.server");
}
