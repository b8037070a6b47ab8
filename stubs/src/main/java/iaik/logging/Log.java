// Stand-in for the maker's logging library (not available): a log on java.util.logging.
package iaik.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log; lines go to the java.util.logging logger of the same name, prefixed with the
 * transaction id if there is one.
 */
public class Log {

  private final Logger logger_;

  Log(Logger logger) {
    logger_ = logger;
  }

  public void info(TransactionId tid, Object message, Throwable t) {
    logger_.log(Level.INFO, (tid != null) ? "[" + tid + "] " + message : String.valueOf(message), t);
  }
}
