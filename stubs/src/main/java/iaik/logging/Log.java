// Stand-in for the maker's logging library (not available): a named log; lines go to the
// java.util.logging logger of the same name, prefixed with the transaction id if there is one.
package iaik.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

  private final Logger logger_;

  Log(Logger logger) {
    logger_ = logger;
  }

  public void info(TransactionId tid, Object message, Throwable t) {
    logger_.log(Level.INFO, (tid != null) ? "[" + tid + "] " + message : String.valueOf(message), t);
  }
}
