// Stand-in for the maker's logging library (not available): a log on java.util.logging.
package iaik.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log; lines go to the java.util.logging logger of the same name.
 */
public class Log {

  private final Logger logger_;

  Log(Logger logger) {
    logger_ = logger;
  }

  /**
   * Logs a message at info level, prefixed with the transaction id if there is one.
   * @param tid the transaction id, may be <code>null</code>
   * @param message the message
   * @param t a throwable to log with it, may be <code>null</code>
   */
  public void info(TransactionId tid, Object message, Throwable t) {
    if (logger_.isLoggable(Level.INFO)) {
      String text = (tid != null) ? "[" + tid + "] " + message : String.valueOf(message);
      logger_.log(Level.INFO, text, t);
    }
  }
}
